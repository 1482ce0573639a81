package org.bravorix.android.features.feed.data.model

/** Where a feed item comes from: a feed post, or a message of a group ride's feed. */
enum class FeedItemSource { Post, GroupMessage }
