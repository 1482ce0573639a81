/*
 * Renders the coach chat from AiCoachViewModel state. Until consent is accepted it shows only the
 * consent gate and collects nothing else. After consent it collects about a dozen state flows and
 * lays them out in order: a toolbar, an offline notice, a slow-reply banner, then a scrolling list
 * of messages, streaming status, thinking steps and workout drafts. Below the list come tool-call
 * pills, suggestions, errors, the attached-image preview and the input bar. Voice input keeps a
 * MediaRecorder in composition state: the first mic tap starts recording (asking for permission if
 * needed) and the second stops it and hands the result to sendVoiceMessage.
 */
package org.bravorix.android.features.aicoach.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import org.bravorix.android.features.aicoach.data.model.ChatMessage
import org.bravorix.android.features.aicoach.data.model.WorkoutDraft
import org.bravorix.android.features.messenger.ui.RecorderDisposable
import org.bravorix.android.features.feed.ui.startRecording
import org.bravorix.android.features.messenger.ui.stopRecording
import org.bravorix.android.ui.theme.Warning
import org.bravorix.android.ui.theme.accent
import org.bravorix.android.ui.theme.error

/** The coach chat: consent first, then the conversation with its streamed reply, drafts and input. */
@Composable
fun AiChatScreen(
    viewModel: AiCoachViewModel,
    onSessionList: () -> Unit,
    onMemoryList: () -> Unit,
    onAiSettings: () -> Unit,
    isConnected: Boolean,
) {
    val consentAccepted by viewModel.consentAccepted.collectAsState()
    // Returning here means none of the chat flows are collected, and no launcher or recorder is
    // created, until the user accepts. When the flag flips, the next recomposition builds the full
    // screen.
    if (!consentAccepted) {
        ConsentGate(onAccept = viewModel::acceptConsent)
        return
    }
    val context = LocalContext.current
    val messages by viewModel.messages.collectAsState()
    val isStreaming by viewModel.isStreaming.collectAsState()
    val statusText by viewModel.statusText.collectAsState()
    val timeoutLevel by viewModel.timeoutLevel.collectAsState()
    val thinkingSteps by viewModel.thinkingSteps.collectAsState()
    val toolCalls by viewModel.activeToolCalls.collectAsState()
    val drafts by viewModel.pendingDrafts.collectAsState()
    val explanations by viewModel.draftExplanations.collectAsState()
    val explainingId by viewModel.explainingDraftId.collectAsState()
    val suggestions by viewModel.suggestions.collectAsState()
    val imagePreview by viewModel.attachedImagePreview.collectAsState()
    val pendingFacts by viewModel.pendingFactsCount.collectAsState()
    val errorText by viewModel.error.collectAsState()
    val listState = rememberLazyListState()

    // Facts may have been confirmed or rejected on the memory screen meanwhile.
    LaunchedEffect(Unit) { viewModel.refreshPendingFactsCount() }
    // The effect is keyed on the count and on the length of the last message, so it reruns both
    // when a message is added and when streamed text grows inside the last bubble. Example: chunks
    // that take the last message from 40 to 55 characters scroll the list again.
    LaunchedEffect(messages.size, messages.lastOrNull()?.content?.length) {
        // The target index is the last message, not the status, thinking or draft items placed
        // after it, so those items can sit below the visible area.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }

    // A null uri means the picker was dismissed, and nothing happens. Otherwise the whole image is
    // read into memory and passed to the view model as bytes.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { context.contentResolver.openInputStream(it)?.use { s -> viewModel.attachImage(s.readBytes()) } }
    }
    // Voice input: the mic starts a recording and the next tap sends it for transcription.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    // These four states live only in this composition: isRecording drives the mic toggle and the
    // recording hint, and the file and hasRecording are passed to the shared recording helpers.
    val recordingFile = remember { mutableStateOf<File?>(null) }
    val isRecording = remember { mutableStateOf(false) }
    val hasRecording = remember { mutableStateOf(false) }
    // Ties the recorder held in state to this screen's lifetime through RecorderDisposable.
    DisposableEffect(Unit) { RecorderDisposable(recorder) }
    // Defined once so that the direct path and the permission callback start recording in the same
    // way.
    val startVoice = { startRecording(context, recorder, recordingFile, isRecording, hasRecording) }
    // A denied permission does nothing, and the mic stays idle until it is tapped again.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoice()
    }
    // The order matters. An active recording is always stopped first, so a second tap sends even
    // if the permission state has changed; only when idle is permission checked, and it is
    // requested only when missing.
    val onVoiceInput = {
        when {
            // stopRecording delivers the recording to the callback, which sends it to the view
            // model for transcription.
            isRecording.value -> stopRecording(recorder, isRecording, hasRecording, recordingFile) { viewModel.sendVoiceMessage(it) }
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startVoice()
            else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
            IconButton(onClick = viewModel::createNewSession) { Icon(Icons.Filled.Add, contentDescription = "New chat") }
            IconButton(onClick = onSessionList) { Icon(Icons.Filled.History, contentDescription = "Sessions") }
            IconButton(onClick = onMemoryList) {
                // The badge appears only when the count is positive, so zero pending facts shows a
                // plain icon.
                BadgedBox(badge = { if (pendingFacts > 0) Badge { Text("$pendingFacts") } }) {
                    Icon(Icons.Filled.Psychology, contentDescription = "Memory")
                }
            }
            IconButton(onClick = onAiSettings) { Icon(Icons.Filled.Settings, contentDescription = "Coach settings") }
        }
        // This notice only informs the user; sending is governed by the isConnected flag passed to
        // ChatInputBar.
        if (!isConnected) {
            Text("Offline: the coach needs an internet connection.", Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // NONE maps to null, so no banner is drawn while the reply is on time.
        warningConfig(timeoutLevel)?.let { WarningBanner(it, onCancel = viewModel::cancelStream) }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The hint appears only for a session with no messages; drafts or thinking steps can
            // still appear below it.
            if (messages.isEmpty()) {
                item { Text("Ask your coach about training, recovery or your plan.", Modifier.padding(16.dp)) }
            }
            // Keying by message id keeps a streaming message in the same slot as its text grows,
            // instead of recreating the bubble.
            items(messages, key = { it.id }) { MessageBubble(it) }
            // The status line is shown only while streaming, so a status left over from a finished
            // reply is hidden.
            if (isStreaming && statusText != null) {
                item { Text(statusText.orEmpty(), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.labelMedium) }
            }
            // Each step renders as a mark, its text and an optional duration. Example: a completed
            // step "Reading calendar" with durationMs 420 shows "✓ Reading calendar (420 ms)", and
            // an unfinished step shows "… Reading calendar".
            if (thinkingSteps.isNotEmpty()) {
                item {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        thinkingSteps.forEach { step ->
                            Text(
                                (if (step.isComplete) "✓ " else "… ") + step.text + (step.durationMs?.let { " ($it ms)" } ?: ""),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
            // All keys in one LazyColumn must be unique, so the "draft_" prefix keeps a draft id
            // from colliding with a message id that has the same value.
            items(drafts, key = { "draft_" + it.id }) { draft ->
                DraftCard(draft, explanations[draft.id], explainingId == draft.id, viewModel)
            }
            // The bulk actions appear only when there are two or more drafts; a single draft uses
            // its own card buttons.
            if (drafts.size > 1) {
                item {
                    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = viewModel::approveAllDrafts) { Text("Approve all") }
                        OutlinedButton(onClick = viewModel::rejectAllDrafts) { Text("Reject all") }
                    }
                }
            }
        }
        // Tool-call pills sit outside the list, so they stay visible however far the conversation
        // is scrolled.
        ToolCallPills(toolCalls)
        // Suggestions are hidden while a reply streams. Tapping one sends its text as a normal
        // message.
        if (suggestions.isNotEmpty() && !isStreaming) {
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                suggestions.forEach { s -> SuggestionChip(onClick = { viewModel.sendMessage(s) }, label = { Text(s) }) }
            }
        }
        errorText?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = error) }
        // The decode is remembered per byte array, so it runs once per attachment. Bytes that
        // BitmapFactory cannot decode give null, and a text placeholder is shown instead.
        imagePreview?.let { bytes ->
            val bitmap = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                if (bitmap != null) {
                    Image(bitmap, contentDescription = "Attached image", Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                } else {
                    Text("Image attached")
                }
                IconButton(onClick = viewModel::clearAttachedImage) { Icon(Icons.Filled.Close, contentDescription = "Remove image") }
            }
        }
        if (isRecording.value) {
            Text("Recording… tap the microphone to send", Modifier.padding(horizontal = 16.dp), color = error)
        }
        // The input bar receives the same navigation and session callbacks as the toolbar, plus
        // the voice toggle and the image picker. The picker is limited to images.
        ChatInputBar(
            isStreaming = isStreaming,
            isConnected = isConnected,
            onSend = viewModel::sendMessage,
            onCancel = viewModel::cancelStream,
            onNewSession = viewModel::createNewSession,
            onSessionList = onSessionList,
            onMemory = onMemoryList,
            onSettings = onAiSettings,
            onVoiceInput = onVoiceInput,
            onImagePicker = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        )
    }
}

/**
 * Shown in place of the whole chat until the view model reports consent; accepting is delegated to
 * acceptConsent.
 */
@Composable
private fun ConsentGate(onAccept: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text("AI Coach", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.size(12.dp))
        Text(
            "The coach reads your activities, calendar, goals and health data to answer you. " +
                "Your messages and the facts it learns are stored with your account; you can review and delete them in Memory.",
        )
        Spacer(Modifier.size(16.dp))
        Button(onClick = onAccept) { Text("I agree") }
    }
}

/** The banner for a slow reply; the last level offers to cancel. */
private fun warningConfig(level: TimeoutLevel): WarningConfig? = when (level) {
    TimeoutLevel.NONE -> null
    TimeoutLevel.STILL_WORKING -> WarningConfig(Icons.Filled.HourglassTop, "Still working…", accent.copy(alpha = 0.1f), accent, false)
    TimeoutLevel.TAKING_LONG -> WarningConfig(Icons.Filled.HourglassTop, "This is taking longer than usual.", Warning.copy(alpha = 0.12f), Warning, false)
    // Only CANCEL_OFFERED turns on the cancel button. The two earlier levels inform without
    // offering to stop.
    TimeoutLevel.CANCEL_OFFERED -> WarningConfig(Icons.Filled.Warning, "No answer for a while.", error.copy(alpha = 0.12f), error, true)
}

@Composable
private fun WarningBanner(config: WarningConfig, onCancel: () -> Unit) {
    // Modifier order matters here: the first padding is an outer margin outside the tinted
    // background, and the second padding insets the content inside it.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).background(config.backgroundColor, RoundedCornerShape(8.dp)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(config.icon, contentDescription = null, tint = config.iconTint)
        Text(config.message, Modifier.weight(1f).padding(start = 8.dp))
        if (config.showCancelButton) TextButton(onClick = onCancel) { Text("Cancel") }
    }
}

/**
 * User messages align right on the primary container as plain text. Coach messages align left and
 * render as markdown.
 */
@Composable
private fun MessageBubble(message: ChatMessage) {
    val scheme = MaterialTheme.colorScheme
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp), contentAlignment = if (message.isUser) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(16.dp))
                .background(if (message.isUser) scheme.primaryContainer else scheme.surfaceVariant).padding(10.dp),
        ) {
            if (message.isUser) Text(message.displayContent) else MarkdownText(message.displayContent)
            // A streaming reply that has no text yet shows an ellipsis, so the bubble is never
            // empty.
            if (message.isStreaming && message.displayContent.isEmpty()) Text("…")
            // Only attachments of type "chart" are drawn here. Their data is base64 image bytes.
            message.attachments.orEmpty().filter { it.type == "chart" }.forEach { chart ->
                val bitmap = remember(chart.data) {
                    // A malformed base64 string is caught by runCatching and an undecodable image
                    // gives null, so a bad chart is skipped rather than failing the bubble.
                    runCatching { Base64.decode(chart.data, Base64.DEFAULT) }.getOrNull()
                        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
                }
                if (bitmap != null) {
                    Image(bitmap, contentDescription = chart.fileName ?: "Chart", Modifier.fillMaxWidth().padding(top = 8.dp).background(Color.White))
                }
            }
        }
    }
}

@Composable
private fun DraftCard(draft: WorkoutDraft, explanation: String?, explaining: Boolean, viewModel: AiCoachViewModel) {
    // Integer division truncates to whole minutes. Example: an expiry 150_000 ms away gives 2,
    // shown as "Expires in 2 min"; any result at or below zero shows "Expired".
    val minutesLeft = (draft.expiresAt - System.currentTimeMillis()) / 60_000
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(draft.title.ifEmpty { "Workout" }, fontWeight = FontWeight.SemiBold)
            // Missing fields are dropped before joining. Example: a date, "Run" and 45 minutes
            // with no distance or zone give "<date> · Run · 45 min".
            Text(
                listOfNotNull(draft.date, draft.workoutType, draft.durationMinutes?.let { "$it min" }, draft.distanceKm?.let { "$it km" }, draft.targetZone)
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            // The "Replaces" line needs both the update flag and a known previous title.
            if (draft.isUpdate && draft.previousTitle != null) {
                Text("Replaces: ${draft.previousTitle}", style = MaterialTheme.typography.bodySmall)
            }
            draft.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Text(
                if (minutesLeft > 0) "Expires in $minutesLeft min" else "Expired",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            explanation?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.approveDraft(draft.id) }) { with(DraftActionButtonContent(draft)) { invoke() } }
                OutlinedButton(onClick = { viewModel.rejectDraft(draft.id) }) { Text("Reject") }
                // The button is disabled only while this draft's explanation is loading, so drafts
                // that aren't being explained keep their buttons enabled.
                TextButton(onClick = { viewModel.requestExplanation(draft.id) }, enabled = !explaining) {
                    Text(if (explaining) "…" else "Why?")
                }
            }
        }
    }
}
