/*
 * Builds the bottom input area of a chat screen. From top to bottom it shows an offline banner, a
 * sending indicator, a preview of the message being replied to, an animated attachment menu, and
 * the input row. The caller owns the state holders passed in, and the UI writes back into them: it
 * toggles the attachment menu, opens the voice recorder and clears the typed text after a send.
 * Sending goes through viewModel.sendMessage with the trimmed text, and cancelling a reply goes
 * through viewModel.clearReply.
 */
package org.bravorix.android.features.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.bravorix.android.features.messenger.data.model.MessengerMessage
import org.bravorix.android.ui.theme.accent

/**
 * isConnected arrives as a plain Boolean, so a change in connectivity reaches this UI only through
 * a new instance. The State and MutableState holders are read inside invoke, so changes to them
 * trigger recomposition.
 */
internal class ChatScreenContent(
    private val isConnected: Boolean,
    private val scheme: ColorScheme,
    private val isSending: State<Boolean>,
    private val replyingTo: State<MessengerMessage?>,
    private val viewModel: MessengerViewModel,
    private val showAttachmentMenu: MutableState<Boolean>,
    private val photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val showVoiceRecorder: MutableState<Boolean>,
    private val showGifPicker: MutableState<Boolean>,
    private val context: Context,
    private val conversationId: Int,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val messageText: MutableState<String>
 ) {
    @Composable
    operator fun invoke() {
        // navigationBarsPadding keeps the input row from sitting under the system navigation bar.
        Column(
            modifier = Modifier.navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (!isConnected) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "Offline",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Reading isSending.value here subscribes this composition to it. The same flag also
            // disables the attach button, text field and mic/send buttons further down.
            if (isSending.value) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The spinner is only 12dp, so it sits inline beside the label text rather
                    // than covering the row.
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        color = accent,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Sending...",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // ReplyPreview also returns early when replyingTo is null, so both checks guard
            // against an empty reply.
            if (replyingTo.value != null) {
                Surface(color = scheme.primary.copy(alpha = 0.05f)) {
                    ReplyPreview(scheme, viewModel, replyingTo)
                }
            }

            // A fresh AttachmentMenuContent is built on each recomposition and invoked at once
            // with (), which renders it inside the animated block.
            AnimatedVisibility(visible = showAttachmentMenu.value) {
                AttachmentMenuContent(
                    photoPickerLauncher,
                    scheme,
                    showAttachmentMenu,
                    showVoiceRecorder,
                    showGifPicker,
                    context,
                    viewModel,
                    conversationId,
                    locationPermissionLauncher
                )()
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                // remember has no keys, so this lambda is created once. It reads
                // showAttachmentMenu.value only at click time, so each tap flips whatever the
                // current value is.
                val onAttachClick = remember {
                    {
                        showAttachmentMenu.value = !showAttachmentMenu.value
                    }
                }
                // The attach button is disabled while offline or while a send is in progress.
                IconButton(
                    onClick = onAttachClick,
                    enabled = isConnected && !isSending.value,
                    content = {
                        AttachIcon(scheme, showAttachmentMenu)
                    }
                )

                val text = messageText.value
                val onValueChange = remember {
                    { it: String ->
                        messageText.value = it
                    }
                }
                // The lambda is keyed on isConnected, viewModel and conversationId, so it is
                // rebuilt when any of them changes. Connectivity and blankness are checked when
                // the keyboard Send action fires. Example: "  hi " is sent as "hi", while "   " is
                // ignored and stays in the field.
                val onSend = remember<KeyboardActionScope.() -> Unit>(
                    isConnected,
                    viewModel,
                    conversationId
                ) {
                    {
                        if (isConnected && messageText.value.isNotBlank()) {
                            viewModel.sendMessage(conversationId, messageText.value.trim())
                            messageText.value = ""
                        }
                    }
                }
                // weight(1f) gives the field whatever width the buttons leave. It grows up to four
                // lines and then scrolls.
                OutlinedTextField(
                    value = text,
                    onValueChange = onValueChange,
                    modifier = Modifier.weight(1f),
                    enabled = isConnected && !isSending.value,
                    placeholder = { InputPlaceholder(isConnected, scheme) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = onSend),
                    maxLines = 4,
                    shape = RoundedCornerShape(24.dp)
                )

                Spacer(modifier = Modifier.width(4.dp))

                // Whitespace-only text counts as blank, so "   " still shows the mic. Typing a
                // single "a" swaps the mic for the send button.
                if (messageText.value.isBlank()) {
                    IconButton(
                        onClick = { showVoiceRecorder.value = true },
                        enabled = isConnected && !isSending.value,
                        content = {
                            MicIcon(scheme)
                        }
                    )
                } else {
                    // This lambda has no isConnected check of its own. The button's enabled flag
                    // is what keeps it from firing while offline or sending.
                    val onSendClick = remember(viewModel, conversationId) {
                        {
                            if (messageText.value.isNotBlank()) {
                                viewModel.sendMessage(conversationId, messageText.value.trim())
                                messageText.value = ""
                            }
                        }
                    }
                    // The accent container colour is why SendIcon tints its icon with onPrimary
                    // instead of onSurfaceVariant.
                    FilledIconButton(
                        onClick = onSendClick,
                        enabled = isConnected && !isSending.value,
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = accent),
                        content = {
                            SendIcon(scheme)
                        }
                    )
                }
            }
        }
    }
}

/** The message being answered: its sender and a one-line snippet, with a button to drop the reply. */
@Composable
internal fun ReplyPreview(scheme: ColorScheme, viewModel: MessengerViewModel, replyingTo: State<MessengerMessage?>) {
    // With no message to reply to, the composable returns before emitting anything.
    val message = replyingTo.value ?: return
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A message with a null sender is labelled as the user's own message.
            Text(
                text = "Replying to ${message.sender?.displayName ?: "yourself"}",
                color = scheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium
            )
            // The snippet comes from messagePreviewText. For example, a "location" message with
            // content "Park" shows "Location: Park", and an unknown type with null content shows
            // an empty line.
            Text(
                text = messagePreviewText(message.messageType, message.content),
                color = scheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The cancel button only asks the view model to clear the reply; this composable never
        // writes to replyingTo itself.
        IconButton(onClick = { viewModel.clearReply() }) {
            Icon(Icons.Filled.Close, contentDescription = "Cancel reply", tint = scheme.onSurfaceVariant)
        }
    }
}

/** Text standing for a message in previews: its content, or its kind when it has none. */
internal fun messagePreviewText(messageType: String, content: String?): String = when (messageType) {
    "photo" -> "Photo"
    "gif" -> "GIF"
    "voice" -> "Voice message"
    "location" -> "Location: ${content.orEmpty()}"
    else -> content.orEmpty()
}

/**
 * The icon and its description follow the menu state: Close and "Close attachments" while the menu
 * is open, Add and "Attach" otherwise.
 */
@Composable
internal fun AttachIcon(scheme: ColorScheme, showAttachmentMenu: MutableState<Boolean>) {
    Icon(
        imageVector = if (showAttachmentMenu.value) Icons.Filled.Close else Icons.Filled.Add,
        contentDescription = if (showAttachmentMenu.value) "Close attachments" else "Attach",
        tint = scheme.onSurfaceVariant
    )
}

/**
 * While offline, the placeholder explains that messages cannot be sent, matching the disabled
 * field.
 */
@Composable
internal fun InputPlaceholder(isConnected: Boolean, scheme: ColorScheme) {
    Text(if (isConnected) "Message" else "Offline: messages cannot be sent", color = scheme.onSurfaceVariant)
}

/**
 * The mic icon uses the same onSurfaceVariant tint as the attach icon, since both sit on the plain
 * surface.
 */
@Composable
internal fun MicIcon(scheme: ColorScheme) {
    Icon(Icons.Filled.Mic, contentDescription = "Record voice message", tint = scheme.onSurfaceVariant)
}

/**
 * AutoMirrored flips the send arrow in right-to-left layouts.
 */
@Composable
internal fun SendIcon(scheme: ColorScheme) {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = scheme.onPrimary)
}
