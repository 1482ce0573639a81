package org.bravorix.android.features.feed.ui

import org.bravorix.android.features.club.data.Club
import org.bravorix.android.features.feed.data.model.FeedItem

/**
 * Transient holder for passing a FeedItem to the post detail screen.
 */
object FeedPostDetailNav {
    /**
     * Shared process-wide; each value stays set until something overwrites it.
     */
    var pendingItem: FeedItem? = null
    var pendingClubs: List<Club> = emptyList()
    var pendingClubsUpdate: Pair<Int, List<Int>>? = null
    var pendingUserId: Int = 0
    /** Deletes a post from the feed that opened the detail screen. */
    var onDeletePost: ((FeedItem) -> Unit)? = null
}
