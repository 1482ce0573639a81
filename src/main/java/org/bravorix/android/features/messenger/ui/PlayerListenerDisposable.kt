/*
 * Removes the given PlaybackListener from its ExoPlayer when the Compose effect is disposed, so
 * ended-playback resets stop reaching that state.
 */
package org.bravorix.android.features.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: PlaybackListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
