/*
 * Parses an upcoming ride from a JSON object and passes each element of the participants_preview
 * array to ParticipantPreview.fromJson. When a helper returns null, id and participantCount fall
 * back to 0 and title falls back to an empty string. The optional fields stay null.
 */
package org.bravorix.android.features.today.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * Upcoming ride with a short preview of its participants.
 */
data class NextRide(
    val id: Int,
    val title: String,
    val rideType: String?,
    val distanceKm: Double?,
    val elevationM: Double?,
    val participantCount: Int,
    val maxParticipants: Int?,
    val scheduledAt: String?,
    val clubName: String?,
    val clubShort: String?,
    val isJoined: Boolean,
    val participantsPreview: List<ParticipantPreview>,
) {
    companion object {
        /**
         * Array elements that are not JSON objects are dropped, so [{...}, 5, null] keeps only the
         * one object, and a null array gives an empty list. An id of 0 here cannot be told apart
         * from a ride whose id was missing.
         */
        fun fromJson(json: JsonObject): NextRide = NextRide(
            id = json.intOrNull("id") ?: 0,
            title = json.stringOrNull("title").orEmpty(),
            rideType = json.stringOrNull("ride_type"),
            distanceKm = json.doubleOrNull("distance_km"),
            elevationM = json.doubleOrNull("elevation_m"),
            participantCount = json.intOrNull("participant_count") ?: 0,
            maxParticipants = json.intOrNull("max_participants"),
            scheduledAt = json.stringOrNull("scheduled_at"),
            clubName = json.stringOrNull("club_name"),
            clubShort = json.stringOrNull("club_short"),
            isJoined = json.boolOrDefault("is_joined"),
            participantsPreview = json.arrayOrNull("participants_preview")
                ?.mapNotNull { (it as? JsonObject)?.let(ParticipantPreview::fromJson) }
                ?: emptyList(),
        )
    }
}
