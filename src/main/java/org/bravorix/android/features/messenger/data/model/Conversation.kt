/*
 * Builds an immutable conversation from one JSON object, putting defaults in place of absent
 * values and handing each member entry to ConversationMember.fromJson.
 */
package org.bravorix.android.features.messenger.data.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class Conversation(
    val id: Int,
    val type: String,
    val name: String?,
    val avatarUrl: String?,
    val lastMessageAt: String?,
    val lastMessagePreview: String?,
    val unreadCount: Int,
    val muted: Boolean,
    val members: List<ConversationMember>,
) {
    companion object {
        /**
         * When the helpers give null, id and unreadCount fall back to 0 and type falls back to
         * "direct". Any member entry that is not a JSON object is dropped. A missing members array
         * becomes an empty list, so members is never null.
         */
        fun fromJson(json: JsonObject): Conversation = Conversation(
            id = json.intOrNull("id") ?: 0,
            type = json.stringOrNull("type") ?: "direct",
            name = json.stringOrNull("name"),
            avatarUrl = json.stringOrNull("avatar_url"),
            lastMessageAt = json.stringOrNull("last_message_at"),
            lastMessagePreview = json.stringOrNull("last_message_preview"),
            unreadCount = json.intOrNull("unread_count") ?: 0,
            muted = json.boolOrDefault("muted"),
            members = json.arrayOrNull("members")
                ?.mapNotNull { element: JsonElement -> (element as? JsonObject)?.let(ConversationMember::fromJson) }
                .orEmpty(),
        )
    }
}
