package org.bravorix.android.features.feed.ui

/**
 * Save the current feed mode as the manual default in DataStore.
 * Format: "club:{id}:{name}" or "ride:{id}:{title}".
 */
private suspend fun FeedViewModel.saveFeedManualMode(mode: FeedMode) {
    // Names are not escaped, so a colon inside a name stays in the third field.
    val serialized = when (mode) {
        is FeedMode.Club -> "club:${mode.clubId}:${mode.clubName}"
        is FeedMode.Ride -> "ride:${mode.rideId}:${mode.rideTitle}"
        FeedMode.None -> ""
    }
    preferencesManager.setFeedManualMode(serialized)
}
