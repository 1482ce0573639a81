package org.bravorix.android.features.feed.ui

import org.bravorix.android.core.network.ApiError
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.feed.data.model.toFeedItem

private suspend fun FeedViewModel.loadFeedResult(previousItems: List<FeedItem>): Any =
    when (val mode = _feedMode.value) {
        is FeedMode.Club -> {
            // Only the club feed is cached and saves a sync timestamp; the ride feed does neither.
            val result = repository.getFeed(clubId = mode.clubId)
            result.onSuccess { feedResult ->
                _items.value = feedResult.items
                nextCursor = feedResult.nextCursor
                hasMore = feedResult.hasMore
                // Cache club feed
                cacheFeedItems(feedResult.items)
                // Save sync timestamp
                saveCurrentSyncTimestamp()
            }.onFailure { e ->
                // Network failure: keep previous items rather than clearing
                if (e is ApiError.Network && previousItems.isNotEmpty()) {
                    _items.value = previousItems
                } else {
                    // Here _items is left unchanged. Errors that are not ApiError get the generic
                    // message.
                    _error.value = (e as? ApiError)?.displayMessage ?: "Connection error. Pull to refresh."
                }
            }
        }
        is FeedMode.Ride -> {
            val result = groupRideRepository.getFeed(rideId = mode.rideId)
            result.onSuccess { rideFeedResult ->
                _items.value = rideFeedResult.posts.map { dto -> dto.toFeedItem() }
                nextCursor = rideFeedResult.nextCursor
                hasMore = rideFeedResult.hasMore
            }.onFailure { e ->
                if (e is ApiError.Network && previousItems.isNotEmpty()) {
                    _items.value = previousItems
                } else {
                    _error.value = (e as? ApiError)?.displayMessage ?: "Connection error. Pull to refresh."
                }
            }
        }
        // Only the list is cleared; nextCursor and hasMore keep their old values.
        FeedMode.None -> {
            _items.value = emptyList()
        }
    }
