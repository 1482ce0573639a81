/*
 * Turns a messenger message JSON object into an immutable model. fromJson reads the top-level
 * fields, hands the nested sender and reply_to objects to their own fromJson, and folds the
 * reactions object into a map from each of its keys to a ReactionInfo.
 */
package org.bravorix.android.features.messenger.data.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * fromJson never sets isPending, so every parsed message has it false.
 */
data class MessengerMessage(
    val id: Int,
    val conversationId: Int,
    val sender: ConversationMember?,
    val messageType: String,
    val content: String?,
    val mediaUrl: String?,
    val replyToId: Int?,
    val replyTo: ReplyPreview?,
    val isDeleted: Boolean,
    val createdAt: String?,
    val reactions: Map<String, ReactionInfo>,
    val isPending: Boolean = false,
) {
    companion object {
        fun fromJson(json: JsonObject): MessengerMessage {
            val reactionsObj = json.objectOrNull("reactions")
            // A missing reactions object gives an empty map rather than null.
            val reactions = reactionsObj?.let { ro ->
                ro.keys.associateWith { emoji ->
                    val info = ro.objectOrNull(emoji)
                    // When a key's value isn't an object, the reaction falls back to count 1, no
                    // users and me false.
                    ReactionInfo(
                        count = info?.intOrNull("count") ?: 1,
                        users = info?.get("users")?.jsonArray?.mapNotNull {
                            // Users entries whose content doesn't parse as an Int are skipped, so
                            // 7 and "7" both give 7 while "x" is dropped.
                            it.jsonPrimitive.content.toIntOrNull()
                        } ?: emptyList(),
                        me = info?.boolOrDefault("me") ?: false,
                    )
                }
            } ?: emptyMap()
            // An absent id or conversation_id becomes 0, and an absent message_type becomes
            // "text".
            return MessengerMessage(
                id = json.intOrNull("id") ?: 0,
                conversationId = json.intOrNull("conversation_id") ?: 0,
                sender = json.objectOrNull("sender")?.let { ConversationMember.fromJson(it) },
                messageType = json.stringOrNull("message_type") ?: "text",
                content = json.stringOrNull("content"),
                mediaUrl = json.stringOrNull("media_url"),
                replyToId = json.intOrNull("reply_to_id"),
                replyTo = json.objectOrNull("reply_to")?.let { ReplyPreview.fromJson(it) },
                isDeleted = json.boolOrDefault("is_deleted"),
                createdAt = json.stringOrNull("created_at"),
                reactions = reactions,
            )
        }
    }
}
