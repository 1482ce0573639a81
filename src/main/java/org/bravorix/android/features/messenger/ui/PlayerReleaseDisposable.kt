/*
 * Releases the ExoPlayer when the Compose effect is disposed; the player cannot be used
 * afterwards.
 */
package org.bravorix.android.features.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaseDisposable(
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
