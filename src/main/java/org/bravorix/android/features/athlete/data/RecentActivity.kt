/*
 * Holds one recent activity for an athlete and builds it from a JSON object, falling back between
 * alternate key names and leaving fields null when absent.
 */
package org.bravorix.android.features.athlete.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class RecentActivity(
    val id: Int,
    val name: String?,
    val distance: Double?,
    val elevation: Double?,
    val movingTime: Int?,
    val startDate: String?,
    val activityType: String?,
) {
    companion object {
        fun fromJson(json: JsonObject): RecentActivity {
            // Prefers "elevation" and falls back to "total_elevation_gain"; text that doesn't
            // parse as a number also falls through, so both failing gives null.
            val elevationGain = json.stringOrNull("elevation")?.toDoubleOrNull()
                ?: json.stringOrNull("total_elevation_gain")?.toDoubleOrNull()
            // A missing id becomes 0, and the activity type tries "activity_type" before "type".
            return RecentActivity(
                id            = json.intOrNull("id") ?: 0,
                name          = json.stringOrNull("name"),
                distance      = json.stringOrNull("distance")?.toDoubleOrNull(),
                elevation     = elevationGain,
                movingTime    = json.intOrNull("moving_time"),
                startDate     = json.stringOrNull("start_date"),
                activityType  = json.stringOrNull("activity_type") ?: json.stringOrNull("type"),
            )
        }
    }
}
