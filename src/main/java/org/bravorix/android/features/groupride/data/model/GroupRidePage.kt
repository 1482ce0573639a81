package org.bravorix.android.features.groupride.data.model

/**
 * A page of group rides, with the cursor for the next page.
 */
data class GroupRidePage(
    val rides: List<GroupRide>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
