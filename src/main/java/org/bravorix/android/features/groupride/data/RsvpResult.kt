package org.bravorix.android.features.groupride.data

import org.bravorix.android.features.groupride.data.model.GroupRide

/**
 * Outcome of an RSVP. Conflict cases carry the details of the overlapping ride.
 */
sealed class RsvpResult {
    /** RSVP accepted; [ride] is the ride detail. */
    data class Success(val ride: GroupRide) : RsvpResult()

    /** The viewer is the organizer of an overlapping ride. */
    data class OrganizerConflict(
        val rideName: String,
        val startTime: String,
        val endTime: String?,
    ) : RsvpResult()

    /** The viewer is a participant of an overlapping ride. */
    data class ParticipantConflict(
        val rideName: String,
        val startTime: String,
        val endTime: String?,
    ) : RsvpResult()

    /** Any other failure. */
    data class Error(val message: String) : RsvpResult()
}
