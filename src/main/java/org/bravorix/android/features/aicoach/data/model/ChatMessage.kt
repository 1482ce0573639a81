/*
 * Represents one chat message and parses it from JSON. When an id or timestamp is not supplied,
 * each instance gets a fresh random UUID and the current time.
 */
package org.bravorix.android.features.aicoach.data.model

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.DateFormatter
import org.bravorix.android.core.util.stringOrNull

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: MessageRole,
    var content: String? = null,
    val timestamp: Instant = Instant.now(),
    val attachments: List<ChatAttachment>? = null,
    var isStreaming: Boolean = false,
) {
    val displayContent: String get() = content ?: ""
    val isUser: Boolean get() = role == MessageRole.USER
    val isAssistant: Boolean get() = role == MessageRole.ASSISTANT

    companion object {
        fun fromJson(json: JsonObject): ChatMessage = ChatMessage(
            id = json.stringOrNull("id") ?: UUID.randomUUID().toString(),
            role = when (json.stringOrNull("role")) {
                "user" -> MessageRole.USER
                "assistant" -> MessageRole.ASSISTANT
                else -> MessageRole.SYSTEM
            },
            content = json.stringOrNull("content"),
            timestamp = DateFormatter.parseIso(json.stringOrNull("timestamp")) ?: Instant.now(),
        )
    }
}
