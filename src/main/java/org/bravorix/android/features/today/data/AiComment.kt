/*
 * Models one AI comment, with optional mood, preview, training alert and sleep metrics, and builds
 * it from a JSON object.
 */
package org.bravorix.android.features.today.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class AiComment(
    val comment: String,
    val mood: String?,
    val preview: String?,
    val trainingAlert: String?,
    val sleepHours: Double?,
    val hrv: Int?,
    val sleepSource: String?,
) {
    companion object {
        /**
         * Reads snake_case keys through the stringOrNull, doubleOrNull and intOrNull helpers.
         * Comment becomes an empty string when stringOrNull yields null, while every other field
         * stays null.
         */
        fun fromJson(json: JsonObject): AiComment = AiComment(
            comment = json.stringOrNull("comment").orEmpty(),
            mood = json.stringOrNull("mood"),
            preview = json.stringOrNull("preview"),
            trainingAlert = json.stringOrNull("training_alert"),
            sleepHours = json.doubleOrNull("sleep_hours"),
            hrv = json.intOrNull("hrv"),
            sleepSource = json.stringOrNull("sleep_source"),
        )
    }
}
