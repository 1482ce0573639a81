package org.bravorix.android.features.groupride.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Loads the next feed page; with reset the posts and paging state start over.
internal fun GroupRideDetailViewModel.loadFeed(reset: Boolean) {
    viewModelScope.launch {
        if (reset) {
            _feedPosts.value = emptyList()
            feedNextCursor = null
            feedHasMore = false
        }
        // Failures change nothing here, so after a failed reset the feed stays empty and
        // feedHasMore stays false.
        repository.getFeed(rideId, if (reset) null else feedNextCursor)
            .onSuccess { page ->
                _feedPosts.value = if (reset) page.posts else _feedPosts.value + page.posts
                feedNextCursor = page.nextCursor
                feedHasMore = page.hasMore
            }
    }
}
