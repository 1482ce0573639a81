package org.bravorix.android.features.groupride.data.model

/**
 * One page of a ride's chat feed, with the cursor for the next page.
 */
data class GroupRideFeedPage(
    val posts: List<GroupRideFeedPost>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
