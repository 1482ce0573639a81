/*
 * Builds a FeedComment from a JSON object and derives the name shown beside it; the user fields
 * and createdAt may stay null.
 */
package org.bravorix.android.features.feed.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/** A comment on a post. */
data class FeedComment(
    val id: Int,
    val userId: Int?,
    val userFirstName: String?,
    val userLastName: String?,
    val userProfilePicture: String?,
    val text: String,
    val isAiGenerated: Boolean,
    val createdAt: String?,
) {
    /**
     * Joins the non-null name parts with a space: first name "Ana" with no last name gives "Ana",
     * and with both null the name is "User".
     */
    val displayName: String
        get() = listOfNotNull(userFirstName, userLastName).joinToString(" ").ifEmpty { "User" }

    companion object {
        /**
         * The text falls back from "text" to "content" to an empty string, so it is never null; a
         * missing id becomes 0.
         */
        fun fromJson(json: JsonObject): FeedComment = FeedComment(
            id = json.intOrNull("id") ?: 0,
            userId = json.intOrNull("user_id"),
            userFirstName = json.stringOrNull("user_first_name"),
            userLastName = json.stringOrNull("user_last_name"),
            userProfilePicture = json.stringOrNull("user_profile_picture"),
            text = json.stringOrNull("text") ?: json.stringOrNull("content") ?: "",
            isAiGenerated = json.boolOrDefault("is_ai_generated"),
            createdAt = json.stringOrNull("created_at"),
        )
    }
}
