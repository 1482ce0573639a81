/*
 * Draws the chat input row: an image-attach button, a text field of up to five lines, and a
 * trailing button that turns into stop, microphone or send depending on state. The draft text
 * lives only inside this composable, and the parent receives it only as a trimmed string through
 * onSend, after which the field is cleared. The isStreaming and isConnected flags decide which
 * controls are enabled and which trailing button appears. The keyboard's Send action and the send
 * button go through the same canSend check and the same send-then-clear steps.
 */
package org.bravorix.android.features.aicoach.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import org.bravorix.android.ui.glass.glassColors
import org.bravorix.android.ui.theme.error

/**
 * Input bar for the AI Coach chat screen.
 *
 * Layout: [Camera icon] [text input] [mic/send/stop]
 */
@Composable
fun ChatInputBar(
    isStreaming: Boolean,
    isConnected: Boolean = true,
    onSend: (String) -> Unit,
    onCancel: () -> Unit,
    onNewSession: () -> Unit = {},
    onSessionList: () -> Unit = {},
    onMemory: () -> Unit = {},
    onSettings: () -> Unit = {},
    onVoiceInput: () -> Unit = {},
    onImagePicker: () -> Unit = {}
) {
    // The draft is remembered local state, so it survives recomposition. The parent cannot read or
    // reset it; it only learns the text when a send succeeds.
    var text by remember { mutableStateOf("") }
    // Read once per recomposition. Its fields supply every fill, tint, placeholder and border
    // colour below, except the stop button's error fill and the white icon tints.
    val gc = glassColors()
    // Dim input when offline
    val inputAlpha = if (isConnected) 1f else 0.5f
    // This single gate serves both send paths. Example: text "  " gives false because the text is
    // blank. Text "hi" while streaming gives false. Text "hi" while connected and idle gives true.
    val canSend = text.isNotBlank() && !isStreaming && isConnected

    // The alpha on the whole row dims all three controls to half opacity when offline. Bottom
    // alignment keeps the round buttons level with the field's bottom edge as it grows to five
    // lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .padding(bottom = 4.dp)
            .alpha(inputAlpha),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Camera / picture button
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(gc.glassFillThick)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    enabled = isConnected && !isStreaming,
                    onClick = { onImagePicker() }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The attach button is disabled while offline or streaming, matching the text field.
            // With indication set to null, a tap shows no ripple.
            Icon(
                imageVector = Icons.Filled.CameraAlt,
                contentDescription = "Attach Image",
                modifier = Modifier.size(18.dp),
                tint = gc.onGlass
            )
        }

        // Text input
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = { Text(if (isConnected) "Message" else "Requires internet", color = gc.onGlassTertiary) },
            maxLines = 5,
            minLines = 1,
            modifier = Modifier.weight(1f),
            enabled = isConnected && !isStreaming,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = {
                if (canSend) {
                    // The text is trimmed before handing it over, so "  hi \n" arrives as "hi".
                    // This reads the current text before the next line clears it, so the two steps
                    // must stay in this order.
                    onSend(text.trim())
                    // Clearing makes text blank, so the next recomposition swaps the send button
                    // back to the microphone.
                    text = ""
                }
            }),
            shape = RoundedCornerShape(24.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = gc.onGlass,
                unfocusedTextColor = gc.onGlass,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = gc.accent,
                focusedBorderColor = gc.onGlassTertiary.copy(alpha = 0.3f),
                unfocusedBorderColor = gc.onGlassTertiary.copy(alpha = 0.15f)
            )
        )

        // Voice / Send / Stop button
        if (isStreaming) {
            // Stop button shown during streaming
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(error)
                    .clickable { onCancel() },
                contentAlignment = Alignment.Center
            ) {
                // The stop button replaces the trailing button for as long as isStreaming is true.
                // Its clickable has no enabled condition, so cancelling works even when offline.
                Icon(
                    imageVector = Icons.Filled.Stop,
                    contentDescription = "Stop",
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
            }
        } else {
            // Voice button when empty, Send button when has text
            if (text.isBlank()) {
                // The microphone shows when the text is empty or whitespace-only. It is enabled
                // only when connected; the streaming case was already handled by the branch above.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(gc.glassFillThick)
                        .clickable(
                            indication = null,
                            interactionSource = remember { MutableInteractionSource() },
                            enabled = isConnected,
                            onClick = { onVoiceInput() }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Mic,
                        contentDescription = "Voice Input",
                        modifier = Modifier.size(18.dp),
                        tint = gc.onGlass
                    )
                }
            } else {
                // Send button with accent color
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(if (canSend) gc.accent else gc.onGlassTertiary.copy(alpha = 0.5f))
                        .clickable(enabled = canSend, onClick = {
                            onSend(text.trim())
                            text = ""
                        }),
                    contentAlignment = Alignment.Center
                ) {
                    // The send button shows whenever the text is non-blank and nothing is
                    // streaming. Offline it stays visible but uses the grey fill and ignores taps,
                    // because canSend is false.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = "Send",
                        modifier = Modifier.size(18.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}
