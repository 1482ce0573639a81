/*
 * Turns a JSON object into a ride story summary. Each entry of the participants array is parsed
 * with RideStoryParticipant.fromJson. The totals and duration stay null when their keys are
 * absent, unlike participantCount, which falls back to 0.
 */
package org.bravorix.android.features.feed.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull

data class RideStorySummary(
    val participantCount: Int,
    val totalDistance: Double?,
    val totalElevation: Double?,
    val durationMinutes: Int?,
    val participants: List<RideStoryParticipant>
) {
    companion object {
        fun fromJson(json: JsonObject): RideStorySummary {
            // A missing participants array gives an empty list. Entries that are not JSON objects
            // are dropped and do not fail the parse.
            val participants = json.arrayOrNull("participants").orEmpty()
                .mapNotNull { element -> (element as? JsonObject)?.let(RideStoryParticipant::fromJson) }
            return RideStorySummary(
                participantCount = json.intOrNull("participant_count") ?: 0,
                totalDistance = json.doubleOrNull("total_distance"),
                totalElevation = json.doubleOrNull("total_elevation"),
                durationMinutes = json.intOrNull("duration_minutes"),
                participants = participants
            )
        }
    }
}
