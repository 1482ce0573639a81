/*
 * Holds the short summary of a replied-to message, which MessengerMessage.fromJson parses from its
 * reply_to object.
 */
package org.bravorix.android.features.messenger.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class ReplyPreview(
    val id: Int,
    val content: String?,
    val messageType: String,
    val senderName: String?,
) {
    companion object {
        /**
         * A missing id becomes 0 and a missing message_type becomes "text", the same defaults
         * MessengerMessage uses.
         */
        fun fromJson(json: JsonObject) = ReplyPreview(
            id = json.intOrNull("id") ?: 0,
            content = json.stringOrNull("content"),
            messageType = json.stringOrNull("message_type") ?: "text",
            senderName = json.stringOrNull("sender_name"),
        )
    }
}
