/*
 * Holds one group ride as read from a JSON payload and derives display labels and status checks
 * from its raw fields. The companion's fromJson is the entry point: it maps snake_case keys to the
 * constructor, fills defaults for missing required values, and builds each participant through
 * GroupRideParticipant.fromJson. The computed properties are recalculated on every read and keep
 * no state of their own.
 */
package org.bravorix.android.features.groupride.data.model

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.JsonObject

import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class GroupRide(
    val id: Int,
    val organizerId: Int,
    val organizerName: String?,
    val organizerPicture: String?,
    val title: String,
    val description: String?,
    val rideDate: String?,
    val startTime: String?,
    val endTime: String?,
    val startLocationName: String?,
    val startLocationLat: Double?,
    val startLocationLng: Double?,
    val rideType: String,
    val groupPace: String,
    val status: String,
    val participantCount: Int,
    val participants: List<GroupRideParticipant>,
    val clubId: Int?,
    val userStatus: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val routeSource: String?,
    val stravaRouteUrl: String?,
    val routeDistance: Double?,
    val routeElevationGain: Double?,
    val routePolyline: String?,
    val gpxAvailable: Boolean,
    val canDownloadGpx: Boolean,
    val endLocationName: String? = null,
    val endLocationLat: Double? = null,
    val endLocationLng: Double? = null,
    val fitFileUrl: String? = null,
    val clubName: String? = null,
    val clubShortName: String? = null,
    /** Read from the "can_switch" flag of the JSON payload. */
    val hasOverlappingRides: Boolean = false,
) {
    /**
     * These four checks compare the raw status string exactly, so a status outside these four
     * values, or a different letter case, makes all four false.
     */
    val isScheduled get() = status == "scheduled"
    val isActive get() = status == "active"
    val isCompleted get() = status == "completed"
    val isCancelled get() = status == "cancelled"

    /** True when the ride's start date is today or in the future. */
    val hasFutureStartDate: Boolean get() = startTime?.let {
        try {
            // take(19) keeps only the "yyyy-MM-ddTHH:mm:ss" prefix, dropping fractional seconds
            // and any zone offset, so the time is read as a local wall-clock value and its date is
            // compared with today in the device's default zone. A null startTime or a prefix that
            // fails to parse yields false.
            !LocalDateTime.parse(it.take(19), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                .toLocalDate().isBefore(LocalDate.now())
        } catch (_: Exception) { false }
    } ?: false

    /**
     * Known types get fixed labels; any other value only has its first character uppercased, so
     * "mountain_bike" shows as "Mountain_bike" and an empty string stays empty.
     */
    val rideTypeDisplay: String get() = when (rideType) {
        "road" -> "Road"
        "gravel" -> "Gravel"
        "training" -> "Training"
        else -> rideType.replaceFirstChar { it.uppercase() }
    }

    /**
     * Only "no_drop" gets its underscore replaced; other unknown paces keep theirs and just gain a
     * capital first letter.
     */
    val groupPaceDisplay: String get() = when (groupPace) {
        "drop" -> "Drop"
        "no_drop" -> "No Drop"
        else -> groupPace.replaceFirstChar { it.uppercase() }
    }

    /**
     * This depends only on routeSource being present, not on a polyline, distance or GPX file
     * existing.
     */
    val hasRoute: Boolean get() = routeSource != null

    /**
     * routeDistance is divided by 1000 before being labelled km, so it is treated as metres:
     * 42350.0 gives "42.4 km". The format uses the default locale, so the decimal separator can be
     * a comma.
     */
    val routeDistanceKm: String? get() = routeDistance?.let {
        "%.1f km".format(it / 1000.0)
    }

    /**
     * Rounds to whole metres, so 812.6 gives "813 m"; no unit conversion is applied.
     */
    val routeElevationDisplay: String? get() = routeElevationGain?.let {
        "%.0f m".format(it)
    }

    val statusDisplay: String get() = when (status) {
        "scheduled" -> "Scheduled"
        "active" -> "Active"
        "completed" -> "Completed"
        "cancelled" -> "Cancelled"
        else -> status.replaceFirstChar { it.uppercase() }
    }

    companion object {
        /**
         * Missing keys fall back to id 0, organizerId 0, title "", rideType "road", groupPace
         * "no_drop", status "scheduled" and participantCount 0. participantCount is read from its
         * own key and is not derived from the size of the participants list.
         */
        fun fromJson(json: JsonObject): GroupRide = GroupRide(
            id = json.intOrNull("id") ?: 0,
            organizerId = json.intOrNull("organizer_id") ?: 0,
            organizerName = json.stringOrNull("organizer_name"),
            organizerPicture = json.stringOrNull("organizer_picture"),
            title = json.stringOrNull("title") ?: "",
            description = json.stringOrNull("description"),
            rideDate = json.stringOrNull("ride_date"),
            startTime = json.stringOrNull("start_time"),
            endTime = json.stringOrNull("end_time"),
            startLocationName = json.stringOrNull("start_location_name"),
            startLocationLat = json.doubleOrNull("start_location_lat"),
            startLocationLng = json.doubleOrNull("start_location_lng"),
            rideType = json.stringOrNull("ride_type") ?: "road",
            groupPace = json.stringOrNull("group_pace") ?: "no_drop",
            status = json.stringOrNull("status") ?: "scheduled",
            participantCount = json.intOrNull("participant_count") ?: 0,
            participants = json.arrayOrNull("participants")
                ?.mapNotNull {
                    // Array elements that are not JSON objects are dropped, so the list can be
                    // shorter than the raw array.
                    val obj = it as? JsonObject ?: return@mapNotNull null
                    GroupRideParticipant.fromJson(obj)
                } ?: emptyList(),
            clubId = json.intOrNull("club_id"),
            userStatus = json.stringOrNull("user_status"),
            createdAt = json.stringOrNull("created_at"),
            updatedAt = json.stringOrNull("updated_at"),
            routeSource = json.stringOrNull("route_source"),
            stravaRouteUrl = json.stringOrNull("strava_route_url"),
            routeDistance = json.doubleOrNull("route_distance"),
            routeElevationGain = json.doubleOrNull("route_elevation_gain"),
            routePolyline = json.stringOrNull("route_polyline"),
            gpxAvailable = json.boolOrDefault("gpx_available"),
            canDownloadGpx = json.boolOrDefault("can_download_gpx"),
            endLocationName = json.stringOrNull("end_location_name"),
            endLocationLat = json.doubleOrNull("end_location_lat"),
            endLocationLng = json.doubleOrNull("end_location_lng"),
            fitFileUrl = json.stringOrNull("fit_file_url"),
            clubName = json.stringOrNull("club_name"),
            clubShortName = json.stringOrNull("club_short_name"),
            hasOverlappingRides = json.boolOrDefault("can_switch"),
        )
    }
}
