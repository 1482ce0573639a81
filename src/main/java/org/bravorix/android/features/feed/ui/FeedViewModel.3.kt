package org.bravorix.android.features.feed.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.bravorix.android.core.datastore.PreferencesManager
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.features.feed.data.FeedRepository
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.feed.data.model.toFeedItem
import org.bravorix.android.features.groupride.data.GroupRideRepository

class FeedViewModel(
    private val repository: FeedRepository,
    private val groupRideRepository: GroupRideRepository,
    private val preferencesManager: PreferencesManager,
) : ViewModel() {

    private val _items = MutableStateFlow<List<FeedItem>>(emptyList())
    val items: StateFlow<List<FeedItem>> = _items

    private val _isLoading = MutableStateFlow(false)

    private val _isLoadingMore = MutableStateFlow(false)

    private val _isRefreshing = MutableStateFlow(false)

    private val _error = MutableStateFlow<String?>(null)

    private val _feedMode = MutableStateFlow<FeedMode>(FeedMode.None)

    private var nextCursor: String? = null
    /**
     * Starts false, so loadMore does nothing until a refresh succeeds.
     */
    private var hasMore = false


    // MARK: - Lifecycle

    fun onResume() {
        // Only do a delta sync on resume — don't reset the feed
        viewModelScope.launch {
            deltaSync()
        }
    }

    // MARK: - Loading

    private suspend fun saveCurrentSyncTimestamp() {
        // UTC with offset, so the string ends in Z.
        val now = Instant.now().atOffset(ZoneOffset.UTC)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        preferencesManager.setLastFeedSyncTimestamp(now)
    }

    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true

            // When offline, refresh ends without touching items, cursor or error.
            if (!isConnected()) {
                _isRefreshing.value = false
                return@launch
            }

            // Reset pagination for a fresh load.
            nextCursor = null

            // Mode is read once so the whole refresh uses one mode across suspension points.
            val mode = _feedMode.value

            when (mode) {
                is FeedMode.Ride -> {
                    val result = groupRideRepository.getFeed(mode.rideId)
                    result.onSuccess { page ->
                        _items.value = page.posts.map { it.toFeedItem() }
                        nextCursor = page.nextCursor
                        hasMore = page.hasMore
                    }
                    result.onFailure { error ->
                        if (error !is ApiError.Network || _items.value.isEmpty()) {
                            _error.value = (error as? ApiError)?.displayMessage ?: error.message
                        }
                    }
                }
                is FeedMode.Club -> {
                    val lastSync = preferencesManager.getLastFeedSyncTimestamp().first()
                    // An empty timestamp means no earlier sync, so the delta is skipped.
                    if (lastSync.isNotEmpty()) {
                        val deltaResult = repository.getDelta(lastSync, mode.clubId)
                        deltaResult.onSuccess { page ->
                            // More than 100 changes: fall back to the full load below
                            if (page.items.size <= 100) {
                                if (page.items.isNotEmpty()) {
                                    // Items already shown are replaced in place by stableId,
                                    // keeping their position; unknown ones are inserted at the
                                    // top.
                                    val currentItems = _items.value.toMutableList()
                                    for (item in page.items) {
                                        val existingIdx = currentItems.indexOfFirst { it.stableId == item.stableId }
                                        if (existingIdx >= 0) {
                                            currentItems[existingIdx] = item
                                        } else {
                                            currentItems.add(0, item)
                                        }
                                    }
                                    _items.value = currentItems
                                    cacheFeedItems(currentItems)
                                }
                                nextCursor = page.nextCursor
                                hasMore = page.hasMore
                                // The sync timestamp is saved only after a delta or full load
                                // succeeds, so a failed refresh retries from the same point.
                                saveCurrentSyncTimestamp()
                                _isRefreshing.value = false
                                return@launch
                            }
                        }
                    }

                    // Fallback: full club-scoped paged load
                    val result = repository.getFeed(clubId = mode.clubId)
                    result.onSuccess { page ->
                        _items.value = page.items
                        nextCursor = page.nextCursor
                        hasMore = page.hasMore
                        cacheFeedItems(page.items)
                        saveCurrentSyncTimestamp()
                    }
                    result.onFailure { error ->
                        if (error !is ApiError.Network || _items.value.isEmpty()) {
                            _error.value = (error as? ApiError)?.displayMessage ?: error.message
                        }
                    }
                }
                FeedMode.None -> {
                    _isRefreshing.value = false
                    return@launch
                }
            }

            // Reached after the ride branch or the full club load, whether it succeeded or failed.
            _isRefreshing.value = false
        }
    }

    fun loadMore() {
        // Only one load at a time, and only while the last page reported more.
        if (_isLoadingMore.value || _isLoading.value || _isRefreshing.value || !hasMore) return

        viewModelScope.launch {
            _isLoadingMore.value = true

            val mode = _feedMode.value
            when (mode) {
                is FeedMode.Ride -> {
                    val result = groupRideRepository.getFeed(mode.rideId, nextCursor)
                    result.onSuccess { page ->
                        _items.value = _items.value + page.posts.map { it.toFeedItem() }
                        nextCursor = page.nextCursor
                        hasMore = page.hasMore
                    }
                    result.onFailure { error ->
                        if (error !is ApiError.Network) {
                            _error.value = (error as? ApiError)?.displayMessage ?: error.message
                        }
                    }
                }
                is FeedMode.Club -> {
                    val result = repository.getFeed(cursor = nextCursor, clubId = mode.clubId)
                    result.onSuccess { page ->
                        _items.value = _items.value + page.items
                        nextCursor = page.nextCursor
                        hasMore = page.hasMore
                    }
                    result.onFailure { error ->
                        if (error !is ApiError.Network) {
                            _error.value = (error as? ApiError)?.displayMessage ?: error.message
                        }
                    }
                }
                FeedMode.None -> {
                    _isLoadingMore.value = false
                    return@launch
                }
            }

            _isLoadingMore.value = false
        }
    }

}
