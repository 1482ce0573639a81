/*
 * Renders the body of a voice-message sheet and drives one record-then-send cycle through state
 * holders that its caller owns. The caller passes MutableState and MutableIntState objects for
 * permission, recording flags, elapsed seconds, the active MediaRecorder and the output file. The
 * sheet reads them to choose what to show, and its record button writes them through
 * startRecording and stopRecording. Control runs from a permission prompt, to a record tap, to a
 * stop tap that hands the file to onSend, after which the button stays disabled. The waveform and
 * icon helpers only read a flag and redraw when it changes.
 */
package org.bravorix.android.features.messenger.ui

import org.bravorix.android.features.feed.ui.startRecording
import android.Manifest
import android.content.Context
import android.media.MediaRecorder
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.io.File
import org.bravorix.android.ui.theme.Accent
import org.bravorix.android.ui.theme.Error

/**
 * Keeps no state of its own: every changing value lives in the passed holders, so recompositions
 * of invoke() see writes from the click handler, from startRecording and from whatever updates
 * recordingDuration and hasPermission. isSending and maxDuration are plain values fixed for this
 * instance.
 */
internal class MessengerVoiceRecorderSheetContent(
    private val cs: ColorScheme,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val isSending: Boolean,
    private val maxDuration: Int,
    private val onSend: (File) -> Unit,
    private val context: Context,
    private val hasPermission: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val hasRecording: MutableState<Boolean>,
    private val recordingDuration: MutableIntState,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordingFile: MutableState<File?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(24.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
        ) {
            Text("Voice Message", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(24.dp))

            // Without the microphone grant none of the recording UI is shown. The button only
            // requests RECORD_AUDIO through the supplied launcher, and the recording branch
            // appears once hasPermission.value turns true.
            if (!hasPermission.value) {
                Icon(Icons.Filled.MicOff, null, modifier = Modifier.size(48.dp), tint = cs.outline)
                Spacer(Modifier.height(12.dp))
                Text("Microphone permission required", color = cs.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                    colors = ButtonDefaults.buttonColors(containerColor = Accent)
                ) { Text("Grant Permission") }
            } else {
                MessengerVoiceWaveform(isRecording.value)

                Spacer(Modifier.height(16.dp))

                // The checks run in order, so isSending wins over both flags. For example, with
                // isSending false, isRecording false and hasRecording true, the label reads
                // "Sent".
                val statusText = if (isSending) "Sending..."
                    else if (isRecording.value) "Recording..."
                    else if (hasRecording.value) "Sent"
                    else "Tap to start recording"
                Text(statusText, color = if (isRecording.value) Accent else cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

                if (isRecording.value) {
                    Spacer(Modifier.height(4.dp))
                    // The countdown is derived, not stored. With maxDuration 60 and
                    // recordingDuration 56, remaining is 4, which is at most 5, so the number is
                    // drawn in the Error colour.
                    val remaining = maxDuration - recordingDuration.intValue
                    Text("${remaining}s", color = if (remaining <= 5) Error else Accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                }

                Spacer(Modifier.height(24.dp))

                // The button is enabled only while nothing is being sent and no recording exists
                // yet. After a stop, it cannot start a second take while the same hasRecording
                // holder stays true.
                FilledIconButton(
                    onClick = {
                        if (isRecording.value) {
                            // Stopping also sends: stopRecording passes the file to onSend within
                            // the same tap.
                            stopRecording(recorder, isRecording, hasRecording, recordingFile, onSend)
                        } else if (!hasRecording.value) {
                            // The hasRecording guard repeats the enabled rule, so a tap can only
                            // start recording from the idle state.
                            startRecording(context, recorder, recordingFile, isRecording, hasRecording)
                        }
                    },
                    modifier = Modifier.size(72.dp),
                    enabled = !isSending && !hasRecording.value,
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = if (isRecording.value) Error else Accent),
                    content = MessengerVoiceRecorderIconContent(cs, isRecording),
                )

                // The progress row depends only on the isSending argument, not on any holder.
                if (isSending) {
                    Spacer(Modifier.height(16.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Accent, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Uploading...", color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Twelve bars that move while recording and lie flat otherwise. */
@Composable
internal fun MessengerVoiceWaveform(isRecording: Boolean) {
    val cs = MaterialTheme.colorScheme
    // One transition drives all the bars. It keeps running while not recording, and the bars
    // ignore its value then.
    val transition = rememberInfiniteTransition(label = "waveform")
    Row(
        modifier = Modifier.fillMaxWidth().height(60.dp).clip(RoundedCornerShape(8.dp))
            .background(cs.surfaceVariant).padding(horizontal = 16.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceEvenly,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // The fixed count of 12 keeps each animateFloat call at the same position across
        // recompositions, so each bar keeps its own remembered animation.
        for (i in 0 until 12) {
            // Each bar swings from 10 to 50 and back with its own period. Bar 0 takes 600 ms per
            // leg and bar 11 takes 600 + 11 * 80 = 1480 ms, so the bars drift out of phase.
            val height by transition.animateFloat(
                initialValue = 10f,
                targetValue = 50f,
                animationSpec = infiniteRepeatable(tween(600 + i * 80), RepeatMode.Reverse),
                label = "bar_$i",
            )
            // The animated value is used as dp, so moving bars range from 10 to 50 dp inside the
            // 60 dp row. Idle bars sit at 10 dp, the same as the animation's low end.
            Box(
                Modifier.width(4.dp).height(if (isRecording) height.dp else 10.dp).clip(RoundedCornerShape(2.dp))
                    .background(if (isRecording) Accent else cs.outline.copy(alpha = 0.3f))
            )
        }
    }
}

/** The record button's icon: Stop while recording, else Mic. */
internal fun MessengerVoiceRecorderIconContent(cs: ColorScheme, isRecording: MutableState<Boolean>): @Composable () -> Unit = {
    Icon(
        imageVector = if (isRecording.value) Icons.Filled.Stop else Icons.Filled.Mic,
        contentDescription = if (isRecording.value) "Stop recording" else "Start recording",
        modifier = Modifier.size(32.dp),
        tint = cs.onPrimary,
    )
}

/** Stops and releases the recorder, then hands the file to [onSend]. */
internal fun stopRecording(
    recorder: MutableState<MediaRecorder?>,
    isRecording: MutableState<Boolean>,
    hasRecording: MutableState<Boolean>,
    recordingFile: MutableState<File?>,
    onSend: (File) -> Unit,
) {
    // RecorderDisposable is given the holder itself rather than the recorder, so this call comes
    // before the holder is cleared.
    RecorderDisposable(recorder).dispose()
    // Clearing the reference leaves no released recorder in the shared holder for other readers.
    recorder.value = null
    isRecording.value = false
    // Setting hasRecording disables the record button in invoke() and switches the label to "Sent"
    // once isSending is false.
    hasRecording.value = true
    // onSend is called only when a file was set. With a null file nothing is sent, yet
    // hasRecording is already true.
    recordingFile.value?.let(onSend)
}
