/*
 * Shows one conversation: a message list that follows the newest entry, an input bar built by
 * ChatScreenContent, and bottom sheets for voice notes and GIFs. Data comes from
 * MessengerViewModel. The screen asks it to load the conversation on entry and to stop polling on
 * exit, and passes user actions to it: photo, location, voice, GIF, reply, reaction and delete.
 * The draft text and the flags for the open menu and sheets are MutableState holders shared by
 * reference with the bar and the sheets. Any of them can open or close a sheet by writing to the
 * holder it was given.
 */
package org.bravorix.android.features.messenger.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.delay
import org.bravorix.android.core.util.DateFormatter
import org.bravorix.android.features.messenger.data.model.MessengerMessage
import org.bravorix.android.ui.glass.GlassTopAppBar

/**
 * Shown in the long-press menu. Tapping one calls reactToMessage with that emoji, the same call a
 * reaction chip under the message makes.
 */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "🔥")

/** Voice messages stop recording on their own after this many seconds. */
private const val MAX_VOICE_SECONDS = 60

/** One conversation: its messages, polled while open, and the input bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    conversationId: Int,
    onBack: () -> Unit,
    isConnected: Boolean,
    viewModel: MessengerViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    val messages by viewModel.messages.collectAsState()
    val conversations by viewModel.conversations.collectAsState()
    val error by viewModel.error.collectAsState()
    // isSending and replyingTo stay as State objects instead of delegated values, so they can be
    // handed to ChatScreenContent, which reads them itself.
    val isSending = viewModel.isSending.collectAsState()
    val replyingTo = viewModel.replyingTo.collectAsState()

    val messageText = remember { mutableStateOf("") }
    val showAttachmentMenu = remember { mutableStateOf(false) }
    val showVoiceRecorder = remember { mutableStateOf(false) }
    val showGifPicker = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()

    LaunchedEffect(conversationId) { viewModel.loadMessages(conversationId) }
    // Polling stops when the conversation id changes or the screen leaves composition. For a new
    // id, the loadMessages effect above runs again.
    DisposableEffect(conversationId) { onDispose { viewModel.stopPolling() } }
    // Keyed on the count, so it runs when messages are added or removed, not when one changes in
    // place. With 5 messages it scrolls to index 4.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }
    // showSnackbar suspends until the snackbar is gone, so clearError runs only after the message
    // has been shown. A new error value restarts the effect and cancels any snackbar still
    // pending.
    LaunchedEffect(error) {
        error?.let {
            snackbar.showSnackbar(it)
            viewModel.clearError()
        }
    }

    // A null uri means the picker was cancelled: nothing is sent and the attachment menu stays
    // open.
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            viewModel.sendPhoto(conversationId, uri, context)
            showAttachmentMenu.value = false
        }
    }
    // If permission is refused, nothing is sent and the menu stays open. The launcher is handed to
    // ChatScreenContent, which starts it.
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            viewModel.sendLocation(conversationId, context)
            showAttachmentMenu.value = false
        }
    }

    // Null until the conversations list holds this id. While it is null the title is "Chat".
    val conversation = conversations.firstOrNull { it.id == conversationId }
    // In a direct conversation the title is the first member who is not the current user. For any
    // other type, or when no such member exists, the title is the conversation name. If that name
    // is null too, the title falls back to "Chat". For example, a direct chat with members A and
    // B, seen by A, is titled with B's display name.
    val title = conversation?.let { c ->
        c.members.firstOrNull { it.id != viewModel.currentUserId }?.takeIf { c.type == "direct" }?.displayName ?: c.name
    } ?: "Chat"

    // ChatScreenContent returns a composable lambda that is called at once. It gets the shared
    // holders, both launchers and the view model, so the input bar can open menus and sheets and
    // send on its own.
    Scaffold(
        topBar = {
            GlassTopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            ChatScreenContent(
                isConnected, scheme, isSending, replyingTo, viewModel, showAttachmentMenu, photoPickerLauncher,
                showVoiceRecorder, showGifPicker, context, conversationId, locationPermissionLauncher, messageText,
            )()
        },
    ) { padding ->
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Message ids are the keys, so a repeated id makes LazyColumn throw.
            items(messages, key = { it.id }) { message ->
                MessageBubble(
                    message = message,
                    // A pending message has no sender yet: it is always the user's own.
                    isOwn = message.sender == null || message.sender.id == viewModel.currentUserId,
                    viewModel = viewModel,
                )
            }
        }
    }

    // The sheet stays composed while the flag is true. Its onDismiss clears the flag, which
    // removes the sheet and runs its disposal effects.
    if (showVoiceRecorder.value) {
        VoiceRecorderSheet(
            isSending = isSending.value,
            onSend = { file -> viewModel.sendVoiceNote(conversationId, file) },
            onDismiss = { showVoiceRecorder.value = false },
        )
    }
    // The picker gets the flag holder itself and clears it on a pick or a dismiss.
    if (showGifPicker.value) {
        GifPickerSheet(
            viewModel = viewModel,
            onPick = { url -> viewModel.sendGif(conversationId, url) },
            showGifPicker = showGifPicker,
        )
    }
}

/**
 * Own messages are aligned to the end and others to the start. The sender's name appears only
 * above other people's messages.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(message: MessengerMessage, isOwn: Boolean, viewModel: MessengerViewModel) {
    val scheme = MaterialTheme.colorScheme
    var menuOpen by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start,
    ) {
        if (!isOwn && message.sender != null) {
            Text(message.sender.displayName, style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant)
        }
        Box {
            // A long press opens the menu only for messages that are neither deleted nor pending.
            // onClick is empty because combinedClickable requires it.
            Column(
                modifier = Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(16.dp))
                    .background(if (isOwn) scheme.primaryContainer else scheme.surfaceVariant)
                    .combinedClickable(onClick = {}, onLongClick = { if (!message.isDeleted && !message.isPending) menuOpen = true })
                    .padding(10.dp),
            ) {
                message.replyTo?.let { reply ->
                    Column(
                        Modifier.padding(bottom = 6.dp).clip(RoundedCornerShape(8.dp))
                            .background(scheme.surface.copy(alpha = 0.6f)).padding(6.dp)
                    ) {
                        // When senderName is null, the name line is left empty.
                        Text(reply.senderName ?: "", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
                        Text(messagePreviewText(reply.messageType, reply.content), style = MaterialTheme.typography.bodySmall, maxLines = 2)
                    }
                }
                when {
                    // Order matters. isDeleted is checked first, so a deleted message shows only
                    // the placeholder whatever its type. A voice message without a mediaUrl falls
                    // through to the plain-text branch.
                    message.isDeleted -> Text("Message deleted", fontStyle = FontStyle.Italic, color = scheme.onSurfaceVariant)
                    message.messageType == "photo" || message.messageType == "gif" -> AsyncImage(
                        model = message.mediaUrl,
                        contentDescription = if (message.messageType == "gif") "GIF" else "Photo",
                        modifier = Modifier.size(200.dp).clip(RoundedCornerShape(8.dp)),
                    )
                    message.messageType == "voice" && message.mediaUrl != null -> VoiceNoteBubble(message.mediaUrl)
                    message.messageType == "location" -> Text("📍 ${message.content.orEmpty()}")
                    else -> Text(message.content.orEmpty())
                }
                // Pending messages show a status instead of a time, so createdAt is parsed only
                // for messages that are not pending.
                Text(
                    if (message.isPending) "Waiting to send" else DateFormatter.formatTime(DateFormatter.parseIso(message.createdAt)),
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.onSurfaceVariant,
                )
            }
            // Anchored to the enclosing Box, so the menu opens over the bubble. Every entry closes
            // the menu before it calls the view model.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                Row(Modifier.padding(horizontal = 8.dp)) {
                    QUICK_REACTIONS.forEach { emoji ->
                        Text(
                            emoji,
                            modifier = Modifier.clickable { menuOpen = false; viewModel.reactToMessage(message.id, emoji) }.padding(8.dp),
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }
                DropdownMenuItem(text = { Text("Reply") }, onClick = { menuOpen = false; viewModel.setReplyingTo(message) })
                // Delete is offered only on the user's own messages. Reply and the reactions are
                // offered on all the rest.
                if (isOwn) {
                    DropdownMenuItem(text = { Text("Delete") }, onClick = { menuOpen = false; viewModel.deleteMessage(message.id) })
                }
            }
        }
        if (message.reactions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each chip shows an emoji and its count, and is highlighted when info.me is true.
                // Tapping it calls reactToMessage with that emoji.
                message.reactions.forEach { (emoji, info) ->
                    Text(
                        "$emoji ${info.count}",
                        modifier = Modifier.clip(RoundedCornerShape(12.dp))
                            .background(if (info.me) scheme.primaryContainer else scheme.surfaceVariant)
                            .clickable { viewModel.reactToMessage(message.id, emoji) }
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/** Play/pause button and progress for one voice message. */
@Composable
private fun VoiceNoteBubble(url: String) {
    val context = LocalContext.current
    // One player per url, built and prepared when first composed. A new url builds a new player,
    // and the effects keyed on player then run their disposal for the old one.
    val player = remember(url) { ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(url)); prepare() } }
    val isPlaying = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    // PlayerReleaseDisposable and PlayerListenerDisposable are the DisposableEffectResults of
    // these two effects. Both are keyed on player, so they are disposed and rebuilt whenever the
    // player is replaced.
    DisposableEffect(player) { PlayerReleaseDisposable(player) }
    DisposableEffect(player) {
        // The listener receives the same isPlaying and progress holders that the button and the
        // bar read.
        val listener = PlaybackListener(player, isPlaying, progress)
        player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }
    // Restarts whenever isPlaying changes. While true, it samples the position every 200 ms; when
    // false, the loop ends at once. The duration > 0 check skips sampling while the length is
    // unknown or zero. For example, 1500 ms into a 3000 ms note, progress is 0.5.
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value) {
            val duration = player.duration
            if (duration > 0) progress.floatValue = player.currentPosition.toFloat() / duration
            delay(200)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The flag is flipped right after play or pause, which also starts or stops the sampling
        // loop above.
        IconButton(onClick = {
            if (isPlaying.value) player.pause() else player.play()
            isPlaying.value = !isPlaying.value
        }) {
            Icon(
                if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying.value) "Pause" else "Play",
            )
        }
        // progress is passed as a lambda, so the bar reads the latest value each time it draws.
        LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.widthIn(min = 120.dp, max = 160.dp))
    }
}

/** Hosts the voice-message sheet: microphone permission, the time limit and the recorder's lifetime. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VoiceRecorderSheet(isSending: Boolean, onSend: (File) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Permission is checked once, on first composition. After that, only the launcher's result
    // changes it.
    val hasPermission = remember {
        mutableStateOf(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val isRecording = remember { mutableStateOf(false) }
    val hasRecording = remember { mutableStateOf(false) }
    val recordingDuration = remember { mutableIntStateOf(0) }
    // recorder and recordingFile are kept in state holders so the sheet content, the time limit
    // and the disposal effect all act on the same instance.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordingFile = remember { mutableStateOf<File?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission.value = granted
    }
    // RecorderDisposable gets the holder, not its value. At disposal it can reach whatever
    // recorder is set by then, not the null present when the effect started.
    DisposableEffect(Unit) { RecorderDisposable(recorder) }
    // Runs again each time isRecording changes and resets the counter to zero every time,
    // including when recording stops. The first tick comes after one second, so the limit is
    // reached after 60 ticks, about 60 seconds of recording.
    LaunchedEffect(isRecording.value) {
        recordingDuration.intValue = 0
        while (isRecording.value) {
            delay(1000)
            recordingDuration.intValue++
            if (recordingDuration.intValue >= MAX_VOICE_SECONDS) {
                // At the limit, recording is stopped and passed the same onSend as the sheet. The
                // loop exits once isRecording reads false.
                stopRecording(recorder, isRecording, hasRecording, recordingFile, onSend)
            }
        }
    }
    // Once the recording has been handed on and the upload is over, the sheet closes.
    LaunchedEffect(isSending, hasRecording.value) {
        if (hasRecording.value && !isSending) onDismiss()
    }
    // MessengerVoiceRecorderSheetContent receives every holder and the launcher and returns a
    // composable lambda, which is called inside the sheet below.
    val content = MessengerVoiceRecorderSheetContent(
        MaterialTheme.colorScheme, permissionLauncher, isSending, MAX_VOICE_SECONDS, onSend, context,
        hasPermission, isRecording, hasRecording, recordingDuration, recorder, recordingFile,
    )
    // Dismissing the sheet calls the caller's onDismiss. Once the caller removes the sheet from
    // composition, the recorder disposal above runs.
    ModalBottomSheet(onDismissRequest = onDismiss) { content() }
}

/** Search box and result grid; a tap sends that GIF and closes the sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GifPickerSheet(viewModel: MessengerViewModel, onPick: (String) -> Unit, showGifPicker: MutableState<Boolean>) {
    val results by viewModel.gifResults.collectAsState()
    val searching by viewModel.isSearchingGifs.collectAsState()
    var query by remember { mutableStateOf("") }
    // Each keystroke changes query and restarts this effect, which cancels the pending delay. A
    // search starts only after 300 ms without typing. The effect also runs once when the sheet
    // opens, with the empty query.
    LaunchedEffect(query) {
        delay(300)
        viewModel.searchGifs(query)
    }
    // Dismissing clears the results as well as the flag, so the next opening does not show the old
    // grid.
    val close = {
        viewModel.clearGifResults()
        showGifPicker.value = false
    }
    ModalBottomSheet(onDismissRequest = close) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search GIFs") },
                singleLine = true,
            )
            if (searching) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp))
            // Shown whenever the list is empty and no search is running, including before the
            // first results arrive.
            if (results.isEmpty() && !searching) Text("No GIFs found", Modifier.padding(16.dp))
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxWidth().height(320.dp).padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // gifUrl is the key, so two results with the same URL would make the grid throw.
                items(results, key = { it.gifUrl }) { gif ->
                    AsyncImage(
                        model = gif.thumbUrl,
                        contentDescription = gif.title,
                        modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp)).clickable {
                            // A pick sends the full GIF url, not the thumbnail, and hides the
                            // sheet by clearing the flag.
                            onPick(gif.gifUrl)
                            showGifPicker.value = false
                        },
                    )
                }
            }
        }
    }
}
