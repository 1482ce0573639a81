package org.bravorix.android.features.feed.data

import org.bravorix.android.features.feed.data.model.FeedItem

/** A page of activities and whether more can be loaded. */
data class ActivitiesPage(val items: List<FeedItem>, val hasMore: Boolean)
