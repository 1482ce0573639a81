/*
 * Builds a new group ride from form values and hands it to the repository, returning the
 * repository's Result unchanged. The view model keeps no state of its own. The caller cannot
 * choose the start time, because the view model sets it. createRide is a suspend function, so it
 * must be called from a coroutine.
 */
package org.bravorix.android.features.groupride.ui

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import org.bravorix.android.features.groupride.data.GroupRideRepository
import org.bravorix.android.features.groupride.data.model.GroupRide

@HiltViewModel
class CreateGroupRideViewModel @Inject constructor(
    private val repository: GroupRideRepository,
) : ViewModel() {

    /**
     * Club and end-location arguments default to null, so a caller may leave them out. Every
     * argument is forwarded under its own name, and title, rideType and groupPace are passed as
     * given, with no checks here.
     */
    suspend fun createRide(
        title: String,
        description: String?,
        locationName: String?,
        locationLat: Double?,
        locationLng: Double?,
        rideType: String,
        groupPace: String,
        clubId: Int? = null,
        endLocationName: String? = null,
        endLocationLat: Double? = null,
        endLocationLng: Double? = null,
    ): Result<GroupRide> {
        // The ride starts one hour from now, sent as UTC
        val startTime = LocalDateTime.now(ZoneOffset.UTC).plusHours(1).atOffset(ZoneOffset.UTC)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

        // The full offset timestamp goes in startTime and endTime stays null. A call at 09:15 UTC
        // sends 10:15 with offset Z.
        return repository.createGroupRide(
            title = title,
            description = description,
            startTime = startTime,
            endTime = null,
            locationName = locationName,
            locationLat = locationLat,
            locationLng = locationLng,
            rideType = rideType,
            groupPace = groupPace,
            clubId = clubId,
            endLocationName = endLocationName,
            endLocationLat = endLocationLat,
            endLocationLng = endLocationLng,
        )
    }
}
