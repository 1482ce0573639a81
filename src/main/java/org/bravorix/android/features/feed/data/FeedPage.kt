package org.bravorix.android.features.feed.data

import org.bravorix.android.features.feed.data.model.FeedItem

/** One page of the feed, with the cursor for the next page. */
data class FeedPage(
    val items: List<FeedItem>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
