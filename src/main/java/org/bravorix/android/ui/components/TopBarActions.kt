/*
 * Renders the trailing action icons of a top bar. Screen state goes into the constructor, and
 * invoking the instance inside a Row emits controls in a fixed order: AI coach buttons only on the
 * "ai_coach" route, then an offline badge that animates in while not connected, then a mic
 * control. A null callback drops its button, and a null onMicTap hides the mic and the recording
 * countdown entirely. While recording is true, the mic becomes a pulsing stop button with a
 * seconds counter.
 */
package org.bravorix.android.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.bravorix.android.ui.theme.error

/**
 * Holds only constructor values and no state of its own, so a change in route, connectivity or
 * recording time reaches the bar only through a new instance.
 */
internal class TopBarActions(
    private val selectedRoute: String,
    private val onAiNewSession: (() -> Unit)?,
    private val onAiSessionList: (() -> Unit)?,
    private val onAiSettings: (() -> Unit)?,
    private val isConnected: Boolean,
    private val onMicTap: (() -> Unit)?,
    private val isRecording: Boolean,
    private val gc: org.bravorix.android.ui.glass.GlassColorScheme,
    private val recordingSeconds: Int
) {
    /**
     * Being a RowScope extension, every emitted control becomes a sibling in the caller's Row, and
     * the order of emission below sets their left-to-right order.
     */
    @Composable
    operator fun RowScope.invoke() {
        // AI Coach actions
        if (selectedRoute == "ai_coach") {
            // Each AI button renders only when its callback is non-null, and that lambda is passed
            // straight through as onClick.
            onAiNewSession?.let {
                IconButton(onClick = it, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Add, "New session", tint = gc.onGlass)
                }
            }
            onAiSessionList?.let {
                IconButton(onClick = it, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Menu, "Sessions", tint = gc.onGlass)
                }
            }
            onAiSettings?.let {
                IconButton(onClick = it, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Settings, "Settings", tint = gc.onGlass)
                }
            }
        }

        // Connection indicator
        AnimatedVisibility(
            visible = !isConnected,
            enter = fadeIn() + slideInVertically(),
            exit = fadeOut() + slideOutVertically()
        ) {
            // Circular 32 dp badge in the error-container color with a centered 14 dp icon.
            // AnimatedVisibility removes it after the exit animation, so it takes up row space
            // only while offline.
            androidx.compose.material3.Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.errorContainer,
                modifier = Modifier.size(32.dp)
            ) {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Icon(
                        Icons.Default.WifiOff, "Offline",
                        tint = error,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
        }

        // Mic
        onMicTap?.let {
            // Both branches pass the same onMicTap as onClick, so that one callback serves as both
            // record and stop and must tell the two apart itself.
            if (isRecording) {
                // ── Recording pulse ──────────────────────────────────
                val infiniteTransition = androidx.compose.animation.core.rememberInfiniteTransition(label = "rec_pulse")
                // Alpha eases from 1 to 0.5 over 600 ms and then reverses, giving a full
                // fade-out-and-back cycle of 1.2 s. It is shared by the countdown text and the
                // stop icon so they pulse together.
                val pulseAlpha by infiniteTransition.animateFloat(
                    initialValue = 1f,
                    targetValue = 0.5f,
                    animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                        animation = androidx.compose.animation.core.tween(600, easing = androidx.compose.animation.core.FastOutSlowInEasing),
                        repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
                    ),
                    label = "pulse"
                )
                // Countdown text comes first and the stop button second. For example,
                // recordingSeconds = 4 shows "11s".
                Row(
                    Modifier.padding(end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Seconds left of the 15 s recording window
                    Text(
                        text = "${15 - recordingSeconds}s",
                        color = error.copy(alpha = pulseAlpha),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(Modifier.width(4.dp))
                    IconButton(onClick = it) {
                        Icon(Icons.Default.Stop, "Stop recording", tint = error.copy(alpha = pulseAlpha))
                    }
                }
            } else {
                // The idle mic passes no tint, so it uses the ambient content color rather than
                // gc.onGlass like the AI buttons.
                IconButton(onClick = it) {
                    Icon(Icons.Default.Mic, "Record")
                }
            }
        }

    }
}
