/*
 * Holds a ride's slideshow data: route, media and participant counts, distance, elevation and
 * duration totals, and an ordered timeline of RideSlideshowItem entries. fromJson reads each
 * snake_case key through the OrNull helpers and fills in defaults for the non-nullable fields.
 */
package org.bravorix.android.features.groupride.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class RideSlideshow(
    val rideId: Int,
    val title: String,
    val rideDate: String?,
    val status: String?,
    val routePolyline: String?,
    val startLocation: String?,
    val photoCount: Int,
    val voiceNoteCount: Int,
    val participantCount: Int,
    val totalDistanceKm: Double?,
    val totalElevationM: Double?,
    val durationMinutes: Int?,
    val highlightImageUrl: String?,
    val generatedAt: String?,
    val timeline: List<RideSlideshowItem>
) {
    companion object {
        /**
         * When a helper returns null, rideId and the three counts become 0 and title becomes an
         * empty string, so callers need no null checks on these. Distance, elevation, duration and
         * the text fields stay nullable. In the timeline, array elements that are not JSON objects
         * are skipped, and a missing array gives an empty list.
         */
        fun fromJson(json: JsonObject) = RideSlideshow(
            rideId = json.intOrNull("ride_id") ?: 0,
            title = json.stringOrNull("title") ?: "",
            rideDate = json.stringOrNull("ride_date"),
            status = json.stringOrNull("status"),
            routePolyline = json.stringOrNull("route_polyline"),
            startLocation = json.stringOrNull("start_location"),
            photoCount = json.intOrNull("photo_count") ?: 0,
            voiceNoteCount = json.intOrNull("voice_note_count") ?: 0,
            participantCount = json.intOrNull("participant_count") ?: 0,
            totalDistanceKm = json.doubleOrNull("total_distance_km"),
            totalElevationM = json.doubleOrNull("total_elevation_m"),
            durationMinutes = json.intOrNull("duration_minutes"),
            highlightImageUrl = json.stringOrNull("highlight_image_url"),
            generatedAt = json.stringOrNull("generated_at"),
            timeline = json.arrayOrNull("timeline")?.mapNotNull { (it as? JsonObject)?.let(RideSlideshowItem::fromJson) } ?: emptyList()
        )
    }
}
