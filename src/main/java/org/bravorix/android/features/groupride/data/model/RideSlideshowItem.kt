/*
 * Turns one slideshow entry's JSON object into a typed record, where every field except type may
 * be null. The companion factory reads each snake_case key through the stringOrNull and intOrNull
 * helpers, so each field holds whatever those helpers return for its key.
 */
package org.bravorix.android.features.groupride.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * An item of a ride slideshow.
 */
data class RideSlideshowItem(
    val type: String,          // "photo" when the JSON has no type
    val timestamp: String?,
    val imageUrl: String?,
    val caption: String?,
    val audioUrl: String?,
    val audioDurationS: Int?,
    val userName: String?,
    val userPicture: String?,
) {
    companion object {
        /**
         * Maps keys to fields one for one, such as image_url to imageUrl and user_picture to
         * userPicture; audio_duration_s is the only key read as an integer.
         */
        fun fromJson(json: JsonObject) = RideSlideshowItem(
            type = json.stringOrNull("type") ?: "photo",
            timestamp = json.stringOrNull("timestamp"),
            imageUrl = json.stringOrNull("image_url"),
            caption = json.stringOrNull("caption"),
            audioUrl = json.stringOrNull("audio_url"),
            audioDurationS = json.intOrNull("audio_duration_s"),
            userName = json.stringOrNull("user_name"),
            userPicture = json.stringOrNull("user_picture"),
        )
    }
}
