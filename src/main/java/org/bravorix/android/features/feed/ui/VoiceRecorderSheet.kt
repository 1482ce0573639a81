/*
 * Records a short microphone voice note into the app cache and passes it to onPost with its length
 * in seconds, the location captured when the sheet opened and the chosen club ids.
 * VoiceRecorderSheet keeps all state in remembered Compose states and hands them to the top-level
 * startRecording and stopRecording helpers, which change them directly. Side effects ask for
 * permissions, capture GPS once, start recording on their own once the microphone is allowed,
 * count seconds up to a cap and release the recorder when the sheet leaves. Ending a recording, by
 * button or by the cap, calls onPost at once. VoiceWaveform and ClubChip only draw.
 */
package org.bravorix.android.features.feed.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bravorix.android.core.util.LocationHelper
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.ui.glass.GlassSheet
import org.bravorix.android.ui.theme.accent
import org.bravorix.android.ui.theme.error
import java.io.File

/**
 * onPost gets, in order: the audio file, whole seconds counted by the timer, latitude, longitude,
 * place name and a snapshot copy of the selected club ids. isUploading is supplied by the caller
 * and only disables the record button, blocks dismissal and changes the status text.
 */
@Composable
fun VoiceRecorderSheet(
    isUploading: Boolean,
    clubs: List<Club> = emptyList(),
    defaultClubIds: List<Int> = emptyList(),
    onPost: (File, Int, Double?, Double?, String?, List<Int>) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val cs = MaterialTheme.colorScheme
    val isRecording = remember { mutableStateOf(false) }
    // Read once at first composition. After that it changes only through the permission launcher
    // callback, so a grant made outside the sheet is not seen until the sheet is composed again.
    val hasPermission = remember {
        mutableStateOf(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val recordingFile = remember { mutableStateOf<File?>(null) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    // The duration comes from the one-second ticks of the timer effect, not from the recorder, so
    // it is always a whole number from 0 to maxDuration.
    val recordingDuration = remember { mutableIntStateOf(0) }
    val hasRecording = remember { mutableStateOf(false) }
    val capturedLatitude = remember { mutableStateOf<Double?>(null) }
    val capturedLongitude = remember { mutableStateOf<Double?>(null) }
    val capturedLocationName = remember { mutableStateOf<String?>(null) }
    // Keyed on defaultClubIds, so if the caller passes a list with different contents, the
    // selection is rebuilt from it and the user's toggles are dropped.
    val selectedClubIds = remember(defaultClubIds) {
        mutableStateListOf<Int>().apply { addAll(defaultClubIds) }
    }

    // Setting hasPermission here re-keys the auto-start effect below, so granting the microphone
    // starts a recording without another tap.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasPermission.value = granted }

    // The result is ignored: granting location here does not rerun the GPS capture, which starts
    // when the sheet opens.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // Request location permission once
    LaunchedEffect(Unit) {
        if (!LocationHelper.hasLocationPermission(context)) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // Capture GPS once when sheet opens (stored until post).
    DisposableEffect(Unit) {
        // Uses its own scope, cancelled in onDispose, so a pending fix or geocode lookup stops
        // when the sheet closes and never writes into states that are no longer used.
        val gpsScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        gpsScope.launch {
            captureLocation(
                context,
                capturedLatitude,
                capturedLongitude,
                capturedLocationName
            )
        }
        onDispose { gpsScope.cancel() }
    }

    // Cap in seconds; the timer loop and the countdown text both use it.
    val maxDuration = 15

    // Keyed on isRecording, so when a manual stop sets it to false the running coroutine is
    // cancelled during its delay and the auto-stop branch below never runs for that recording.
    LaunchedEffect(isRecording.value) {
        if (isRecording.value) {
            // Reset at the start of each recording, so "Ns recorded" shows only the latest take.
            recordingDuration.intValue = 0
            // One tick per second: with a cap of 15 the loop ends after the fifteenth tick, about
            // 15 seconds after the start.
            while (isRecording.value && recordingDuration.intValue < maxDuration) {
                delay(1000)
                recordingDuration.intValue += 1
            }
            // Auto-stop when max duration reached
            if (isRecording.value) {
                // Only reached when the cap was hit while still recording. Stop and release are
                // tried together, and any failure is swallowed.
                try {
                    recorder.value?.stop()
                    recorder.value?.release()
                } catch (_: Exception) {}
                recorder.value = null
                isRecording.value = false
                hasRecording.value = true
                // Posts the same fields in the same order as stopRecording, so both ways of ending
                // a recording reach onPost in the same way.
                recordingFile.value?.let { file -> onPost(file, recordingDuration.intValue, capturedLatitude.value, capturedLongitude.value, capturedLocationName.value, selectedClubIds.toList()) }
            }
        }
    }

    // Release the recorder when the sheet leaves composition
    DisposableEffect(Unit) {
        // Runs when the sheet leaves composition. stop throws if the recorder is not recording,
        // and the catch covers that. A null recorder makes both calls do nothing.
        onDispose {
            try {
                recorder.value?.stop()
                recorder.value?.release()
            } catch (_: Exception) {}
        }
    }

    val scope = rememberCoroutineScope()

    // Auto-start recording when sheet opens and permission is granted
    LaunchedEffect(hasPermission.value) {
        // The hasRecording check keeps a finished take from being replaced when permission changes
        // again. The 300 ms pause comes before the microphone opens.
        if (hasPermission.value && !isRecording.value && !hasRecording.value) {
            delay(300)
            startRecording(context, recorder, recordingFile, isRecording, hasRecording)
        }
    }


    // Dismiss requests are ignored while recording or uploading, so the sheet cannot close halfway
    // through a capture or a post.
    GlassSheet(onDismiss = { if (!isRecording.value && !isUploading) onDismiss() }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Record Voice Note",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )

                Spacer(Modifier.height(24.dp))

                // Without microphone permission only the grant prompt is shown. The waveform,
                // record button and club selector appear after it is granted.
                if (!hasPermission.value) {
                    Icon(Icons.Filled.MicOff, null, Modifier.size(48.dp), tint = cs.outline)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Microphone permission required",
                        style = MaterialTheme.typography.bodyMedium,
                        color = cs.onSurfaceVariant,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                        colors = ButtonDefaults.buttonColors(containerColor = accent)
                    ) { Text("Grant Permission") }
                } else {
                    // Voice waveform visualization
                    VoiceWaveform(isRecording = isRecording.value)

                    Spacer(Modifier.height(16.dp))

                    // The first true case wins: uploading is shown over recording, and recording
                    // over a finished take.
                    Text(
                        when {
                            isUploading -> "Uploading..."
                            isRecording.value -> "Recording..."
                            hasRecording.value -> "Recording complete"
                            else -> "Tap to start recording"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (isRecording.value) accent else cs.onSurfaceVariant
                    )

                    if (isRecording.value) {
                        Spacer(Modifier.height(4.dp))
                        // Counts down from the cap. For example, after 12 ticks it shows "3s", and
                        // at 3 or less it switches to the error color.
                        val remaining = maxDuration - recordingDuration.intValue
                        Text(
                            "${remaining}s",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                            color = if (remaining <= 3) error else accent
                        )
                    } else if (hasRecording.value) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "${recordingDuration.intValue}s recorded",
                            style = MaterialTheme.typography.labelMedium,
                            color = cs.outline
                        )
                    }

                    Spacer(Modifier.height(24.dp))

                    // One button toggles the two helpers. It is disabled while uploading, so no
                    // new recording can start during a post.
                    FilledIconButton(
                        onClick = {
                            if (isRecording.value) {
                                // Stop and post automatically
                                stopRecording(recorder, isRecording, hasRecording, recordingFile, onPost, selectedClubIds, recordingDuration, capturedLatitude, capturedLongitude, capturedLocationName)
                            } else {
                                startRecording(context, recorder, recordingFile, isRecording, hasRecording)
                            }
                        },
                        modifier = Modifier.size(72.dp),
                        enabled = !isUploading,
                        shape = CircleShape,
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = if (isRecording.value) error else accent
                        )
                    ) {
                        Icon(
                            if (isRecording.value) Icons.Filled.Stop else Icons.Filled.Mic,
                            contentDescription = if (isRecording.value) "Stop" else "Record",
                            modifier = Modifier.size(32.dp)
                        )
                    }

                    // Club selector
                    if (clubs.isNotEmpty()) {
                        Spacer(Modifier.height(16.dp))
                        Text(
                            "Post to",
                            style = MaterialTheme.typography.labelSmall,
                            color = cs.onSurfaceVariant,
                            modifier = Modifier.align(Alignment.Start)
                        )
                        Spacer(Modifier.height(4.dp))
                        LazyRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            contentPadding = PaddingValues(horizontal = 0.dp)
                        ) {
                            // Keyed by club id, so chips keep their identity if the clubs list is
                            // reordered.
                            items(clubs, key = { it.id }) { club ->
                                val isSelected = club.id in selectedClubIds
                                ClubChip(
                                    club = club,
                                    isSelected = isSelected,
                                    onToggle = {
                                        if (isSelected) selectedClubIds.remove(club.id)
                                        else selectedClubIds.add(club.id)
                                    }
                                )
                            }
                        }
                    }

                    // A second upload indicator below the selector, apart from the status text
                    // above.
                    if (isUploading) {
                        Spacer(Modifier.height(16.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = accent,
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "Uploading...",
                                style = MaterialTheme.typography.bodyMedium,
                                color = cs.onSurfaceVariant
                            )
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
            }
    }
}

@Composable
private fun VoiceWaveform(isRecording: Boolean) {
    val cs = MaterialTheme.colorScheme
    val infiniteTransition = rememberInfiniteTransition(label = "waveform")

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(cs.surfaceVariant)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Twelve bars whose periods grow by 80 ms: bar 0 takes 600 ms each way and bar 11 takes
        // 1480 ms, so they drift out of step. The animations keep running even when idle, but
        // their values are used only while recording.
        for (i in 0 until 12) {
            val animatedHeight by infiniteTransition.animateFloat(
                initialValue = 10f,
                targetValue = 50f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 600 + i * 80,
                        easing = FastOutSlowInEasing
                    ),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "bar_$i"
            )
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(if (isRecording) animatedHeight.dp else 10.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (isRecording) accent else cs.outline.copy(alpha = 0.3f))
            )
        }
    }
}

internal fun startRecording(
    context: Context,
    recorder: MutableState<MediaRecorder?>,
    recordingFile: MutableState<File?>,
    isRecording: MutableState<Boolean>,
    hasRecording: MutableState<Boolean>
) {
    // The millisecond timestamp gives each take its own name in the cache directory, so a new
    // recording does not overwrite the previous one.
    val file = File(context.cacheDir, "voice_note_${System.currentTimeMillis()}.m4a")
    // From API 31 the recorder is built with the context. Older versions use the deprecated
    // no-argument constructor.
    val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
    try {
        // The MediaRecorder state machine needs this order: source, then output format, then
        // encoder and its settings, then output file, then prepare and start. Any setter out of
        // place throws.
        mr.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Mono AAC at 44.1 kHz and 128 kbps inside an MPEG-4 container, which matches the .m4a
            // name.
            setAudioChannels(1)
            setAudioSamplingRate(44100)
            setAudioEncodingBitRate(128000)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        // States change only after start succeeds. On any exception the recorder is released and
        // every state is left as it was, so the UI stays idle with no error shown.
        recorder.value = mr
        recordingFile.value = file
        isRecording.value = true
        hasRecording.value = false
    } catch (_: Exception) {
        mr.release()
    }
}

private fun stopRecording(
    recorder: MutableState<MediaRecorder?>,
    isRecording: MutableState<Boolean>,
    hasRecording: MutableState<Boolean>,
    recordingFile: MutableState<File?>,
    onPost: (File, Int, Double?, Double?, String?, List<Int>) -> Unit,
    selectedClubIds: SnapshotStateList<Int>,
    recordingDuration: MutableIntState,
    capturedLatitude: MutableState<Double?>,
    capturedLongitude: MutableState<Double?>,
    capturedLocationName: MutableState<String?>
) {
    // stop can throw when almost nothing was captured. The recorder is released all the same and
    // the state resets, but the unfinished file is not posted.
    val stopped = runCatching { recorder.value?.stop() }.isSuccess
    // Released whether or not stop succeeded, and set to null, so the dispose effect later finds
    // nothing to stop.
    recorder.value?.release()
    recorder.value = null
    isRecording.value = false
    // A failed stop leaves hasRecording false, so the status goes back to "Tap to start recording"
    // and the auto-start guard allows a fresh take.
    hasRecording.value = stopped
    // Auto-post immediately after recording stops, with stored location
    if (stopped) recordingFile.value?.let { file -> onPost(file, recordingDuration.intValue, capturedLatitude.value, capturedLongitude.value, capturedLocationName.value, selectedClubIds.toList()) }
}

/** Fills the three states with the current position and its place name; leaves them null without a fix. */
private suspend fun captureLocation(
    context: Context,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    locationName: MutableState<String?>
) {
    // With no fix the function returns before touching any state, so all three values stay null
    // and posts send null coordinates and name.
    val loc = LocationHelper.getCurrentLocation(context) ?: return
    latitude.value = loc.latitude
    longitude.value = loc.longitude
    // The lookup runs on the IO dispatcher. The name is set after the coordinates, so a post made
    // before it finishes sends coordinates with a null name.
    locationName.value = withContext(Dispatchers.IO) {
        LocationHelper.reverseGeocode(context, loc.latitude, loc.longitude)
    }
}

@Composable
private fun ClubChip(club: Club, isSelected: Boolean, onToggle: () -> Unit) {
    FilterChip(
        selected = isSelected,
        onClick = onToggle,
        label = { Text(club.shortName.ifEmpty { club.name }, style = MaterialTheme.typography.labelMedium) }
    )
}
