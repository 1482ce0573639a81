/*
 * Builds a chat session record from a JSON object by mapping snake_case keys onto typed fields and
 * handing each nested message object to ChatMessage.fromJson. A missing id or message count
 * becomes 0, and the three timestamps go through DateFormatter.parseIso.
 */
package org.bravorix.android.features.aicoach.data.model

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.core.util.DateFormatter
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class AiChatSession(
    val id: Int,
    val startedAt: Instant?,
    val lastActivityAt: Instant?,
    val endedAt: Instant?,
    val summary: String?,
    val keyDecisions: List<String>?,
    val messageCount: Int,
    val isActive: Boolean,
    val messages: List<ChatMessage>? = null,
) {
    companion object {
        fun fromJson(json: JsonObject): AiChatSession {
            return AiChatSession(
                id = json.intOrNull("id") ?: 0,
                startedAt = DateFormatter.parseIso(json.stringOrNull("started_at")),
                lastActivityAt = DateFormatter.parseIso(json.stringOrNull("last_activity_at")),
                endedAt = DateFormatter.parseIso(json.stringOrNull("ended_at")),
                summary = json.stringOrNull("summary"),
                keyDecisions = json.arrayOrNull("key_decisions")?.map { it.jsonPrimitive.content },
                messageCount = json.intOrNull("message_count") ?: 0,
                isActive = json.boolOrDefault("is_active"),
                messages = json.arrayOrNull("messages")?.mapNotNull { elem ->
                    val obj = elem as? JsonObject ?: return@mapNotNull null
                    ChatMessage.fromJson(obj)
                },
            )
        }
    }
}
