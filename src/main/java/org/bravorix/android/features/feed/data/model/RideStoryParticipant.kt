/*
 * Builds one ride participant from a JSON object. Each missing key gets a fallback, so every field
 * is non-null. RideStorySummary.fromJson calls this for each participant entry.
 */
package org.bravorix.android.features.feed.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class RideStoryParticipant(
    val userId: Int,
    val name: String,
    val distance: Double,
    val elevation: Double
) {
    companion object {
        fun fromJson(json: JsonObject): RideStoryParticipant = RideStoryParticipant(
            userId = json.intOrNull("user_id") ?: 0,
            name = json.stringOrNull("name") ?: "Rider",
            distance = json.doubleOrNull("distance") ?: 0.0,
            elevation = json.doubleOrNull("elevation") ?: 0.0
        )
    }
}
