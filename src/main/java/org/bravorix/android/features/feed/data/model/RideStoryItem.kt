/*
 * Turns one JSON object into a story item. The item carries optional text, audio with a duration
 * and transcript, an image, coordinates and a minute offset, and it derives a one-letter initial
 * from the user name.
 */
package org.bravorix.android.features.feed.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/** One item in a Ride Story. */
data class RideStoryItem(
    val id:              Int,
    val type:            String,          // defaults to "text" when missing
    val userId:          Int,
    val userName:        String?,
    val profilePicture:  String?,
    val content:         String?,
    val audioUrl:        String?,
    val audioDurationS:  Int?,
    val transcript:      String?,
    val imageUrl:        String?,
    val latitude:        Double?,
    val longitude:       Double?,
    val relativeMinutes: Int?,
    val createdAt:       String?,
) {
    /**
     * Uppercases the first character of userName, so "ana" gives "A". A null or empty name gives
     * "?", and a non-letter such as "7" stays as it is.
     */
    val userInitial: String get() = userName?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"

    companion object {
        /**
         * Only id, user_id and type get defaults: 0, 0 and "text". Every other field stays null
         * when its key is absent, so callers must handle a missing audio, image or location
         * themselves.
         */
        fun fromJson(json: JsonObject): RideStoryItem = RideStoryItem(
            id              = json.intOrNull("id") ?: 0,
            type            = json.stringOrNull("type") ?: "text",
            userId          = json.intOrNull("user_id") ?: 0,
            userName        = json.stringOrNull("user_name"),
            profilePicture  = json.stringOrNull("profile_picture"),
            content         = json.stringOrNull("content"),
            audioUrl        = json.stringOrNull("audio_url"),
            audioDurationS  = json.intOrNull("audio_duration_s"),
            transcript      = json.stringOrNull("transcript"),
            imageUrl        = json.stringOrNull("image_url"),
            latitude        = json.doubleOrNull("latitude"),
            longitude       = json.doubleOrNull("longitude"),
            relativeMinutes = json.intOrNull("relative_minutes"),
            createdAt       = json.stringOrNull("created_at"),
        )
    }
}
