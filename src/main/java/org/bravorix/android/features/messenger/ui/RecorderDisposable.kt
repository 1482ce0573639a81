package org.bravorix.android.features.messenger.ui

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RecorderDisposable(
    private val recorderState: MutableState<MediaRecorder?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            recorderState.value?.stop()
        } catch (_: Exception) {
            // stop() throws when nothing was recorded; the recorder is still released below
        }
        // A separate try means a failing stop() never skips release(), and a null recorder makes
        // both calls no-ops.
        try {
            recorderState.value?.release()
        } catch (_: Exception) {
            // ignore
        }
    }
}
