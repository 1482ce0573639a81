package org.bravorix.android.features.feed.data.model

/** The card a feed item is drawn with. */
enum class FeedItemKind { RIDE_STORY, FEED_POST, FEED_PHOTO_POST, ACTIVITY }
