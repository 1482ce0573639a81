package org.bravorix.android.ui.navigation

import android.media.MediaRecorder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Stops and releases the current recorder when the effect leaves the composition; failures are ignored.
internal class RecorderDisposable(private val mediaRecorder: MutableState<MediaRecorder?>) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Each call reads the state again; with no recorder set, both calls are skipped and
            // nothing throws.
            mediaRecorder.value?.stop()
        } catch (_: Exception) {}
        // A failed stop still releases the recorder and the microphone.
        try {
            mediaRecorder.value?.release()
        } catch (_: Exception) {}
    }
}
