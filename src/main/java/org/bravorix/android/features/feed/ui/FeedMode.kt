package org.bravorix.android.features.feed.ui

/**
 * Which feed is shown: one club's feed, one group ride's feed, or none (no club yet).
 * Saved as "club:<id>:<name>", "ride:<id>:<title>" or "" for None.
 */
sealed class FeedMode {
    data class Club(val clubId: Int, val clubName: String) : FeedMode()
    data class Ride(val rideId: Int, val rideTitle: String) : FeedMode()
    data object None : FeedMode()
}
