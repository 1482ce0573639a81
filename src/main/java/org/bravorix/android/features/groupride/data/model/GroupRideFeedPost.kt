/*
 * Models one chat-feed message and builds it from a JSON object. fromJson reads snake_case keys
 * through intOrNull and stringOrNull, and defaults ids to 0 and the post type to "text" when the
 * helper yields null. senderName, isSystem and isVoice are recomputed from the stored fields on
 * each access.
 */
package org.bravorix.android.features.groupride.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * One message in a group-ride chat feed — a text message, a system event, or a voice note.
 */
data class GroupRideFeedPost(
    val id: Int,
    val rideId: Int,
    val userId: Int,
    val username: String?,
    val firstName: String?,
    val lastName: String?,
    val profilePicture: String?,
    /** `text`, `voice`, or `system`. */
    val postType: String,
    val content: String?,
    val audioUrl: String?,
    val audioDurationS: Int?,
    val createdAt: String?,
) {
    /** First + last name when available, otherwise the username, otherwise "User". */
    val senderName: String
        get() {
            // listOfNotNull drops null parts, so a first name "Ana" with a null last name gives
            // "Ana" with no trailing space.
            val full = listOfNotNull(firstName, lastName).joinToString(" ")
            // If firstName is "" and lastName is null, the join is empty, so the username is used.
            return if (full.isEmpty()) username ?: "User" else full
        }

    /**
     * These are exact, case-sensitive matches, so "text" or any unknown type is neither system nor
     * voice.
     */
    val isSystem: Boolean get() = postType == "system"
    val isVoice: Boolean get() = postType == "voice"

    companion object {
        /**
         * The ids fall back to 0 instead of failing, so a JSON object without those keys still
         * yields a post.
         */
        fun fromJson(json: JsonObject): GroupRideFeedPost = GroupRideFeedPost(
            id = json.intOrNull("id") ?: 0,
            rideId = json.intOrNull("ride_id") ?: 0,
            userId = json.intOrNull("user_id") ?: 0,
            username = json.stringOrNull("username"),
            firstName = json.stringOrNull("first_name"),
            lastName = json.stringOrNull("last_name"),
            profilePicture = json.stringOrNull("profile_picture"),
            postType = json.stringOrNull("post_type") ?: "text",
            content = json.stringOrNull("content"),
            audioUrl = json.stringOrNull("audio_url"),
            audioDurationS = json.intOrNull("audio_duration_s"),
            createdAt = json.stringOrNull("created_at"),
        )
    }
}
