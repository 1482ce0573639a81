/*
 * Listens to an ExoPlayer and, when playback ends, clears the Compose playing flag, rewinds to the
 * start and zeroes the progress value.
 */
package org.bravorix.android.features.messenger.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackListener(
    private val player: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val progress: MutableFloatState
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Buffering, ready and idle changes are ignored here.
        if (playbackState == Player.STATE_ENDED) {
            isPlaying.value = false
            player.seekTo(0L)
            progress.floatValue = 0f
        }
    }
}
