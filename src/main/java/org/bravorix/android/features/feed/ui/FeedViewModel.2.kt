package org.bravorix.android.features.feed.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.bravorix.android.core.datastore.PreferencesManager
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.features.club.data.ClubRepository
import org.bravorix.android.features.feed.data.FeedRepository
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.feed.data.model.FeedItemSource
import org.bravorix.android.features.groupride.data.model.GroupRide

// This part of FeedViewModel holds the feed mode restore and fallback,
// the manual mode switch, the timed feed load and the delta sync with the server.
// Members declared elsewhere in the class that this part uses:
//   private fun isConnected(): Boolean
//   suspend fun saveCurrentSyncTimestamp()
//   private suspend fun loadCachedFeedItems(): List<FeedItem>
//   suspend fun cacheFeedItems(items: List<FeedItem>)
//   private suspend fun mergePendingItems()
@HiltViewModel
class FeedViewModel @Inject constructor(
    private val repository: FeedRepository,
    private val clubRepository: ClubRepository,
    private val preferencesManager: PreferencesManager
) : ViewModel() {

    private val _feedMode = MutableStateFlow<FeedMode>(FeedMode.None)

    private val _items = MutableStateFlow<List<FeedItem>>(emptyList())

    private val _isLoading = MutableStateFlow(false)

    private val _error = MutableStateFlow<String?>(null)

    private val _clubs = MutableStateFlow<List<Club>>(emptyList())

    private var loadFeedJob: Job? = null

    private var nextCursor: String? = null

    private var hasMore = false

    init {
        initFeedMode()
    }

private fun isWithinVisibilityWindow(ride: GroupRide): Boolean {
        val startTimeStr = ride.startTime ?: return false
        return try {
            // Only the first 19 characters, "yyyy-MM-ddTHH:mm:ss", are parsed, so fractional
            // seconds or an offset are dropped; any start time that fails to parse makes the ride
            // invisible.
            val startDt = LocalDateTime.parse(startTimeStr.take(19), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            val endDt = ride.endTime?.let {
                try { LocalDateTime.parse(it.take(19), DateTimeFormatter.ISO_LOCAL_DATE_TIME) }
                catch (e: Exception) { null }
            } ?: startDt.plusHours(4) // default 4h ride duration if no usable endTime
            val now = LocalDateTime.now()
            // The ride stays visible from 12h before its start to 12h after its end. With a 10:00
            // start and no end time, the end is taken as 14:00 and the window runs from 22:00 the
            // day before to 02:00 the next day.
            now >= startDt.minusHours(12) && now <= endDt.plusHours(12)
        } catch (e: Exception) {
            false
        }
    }

    // --- Feed mode persistence ---

    private fun initFeedMode() {
        viewModelScope.launch {
            val manualMode = preferencesManager.feedManualMode.first()
            if (manualMode.isNotEmpty()) {
                val deserialized = deserializeFeedMode(manualMode)
                if (deserialized != null) {
                    _feedMode.value = deserialized
                    loadFeed()
                    return@launch
                }
            }
            fallbackToClubMode()
        }
    }

    private fun deserializeFeedMode(raw: String): FeedMode? {
        // With limit 3 the display name keeps any colons, so "club:7:A:B" gives the name "A:B".
        // Fewer than three parts or a non-numeric id yields null.
        val parts = raw.split(":", limit = 3)
        if (parts.size < 3) return null
        val type = parts[0]
        val id = parts[1].toIntOrNull() ?: return null
        val displayName = parts[2]
        return when (type) {
            "club" -> FeedMode.Club(id, displayName)
            "ride" -> FeedMode.Ride(id, displayName)
            else -> null
        }
    }

    private suspend fun fallbackToClubMode() {
        // Clubs already loaded are reused; a failed fetch counts as no clubs and leaves the mode
        // at None.
        val clubs = _clubs.value.ifEmpty {
            val result = clubRepository.getMyClubs()
            if (result.isSuccess) result.getOrThrow().also { _clubs.value = it }
            else emptyList()
        }
        if (clubs.isEmpty()) {
            _feedMode.value = FeedMode.None
        } else {
            val firstClub = clubs.first()
            // An empty shortName falls back to the full name.
            _feedMode.value = FeedMode.Club(
                firstClub.id,
                firstClub.shortName.ifEmpty { firstClub.name }
            )
            loadFeed()
        }
    }

    // --- Public API ---

    fun setModeManual(mode: FeedMode) {
        _feedMode.value = mode
        _items.value = emptyList()
        nextCursor = null
        hasMore = true
        loadFeedJob?.cancel()
        // Persist manual choice
        viewModelScope.launch {
            preferencesManager.saveFeedMode(serializeFeedMode(mode))
        }
        loadFeed()
    }

    fun loadFeed() {
        loadFeedJob?.cancel()
        loadFeedJob = viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            nextCursor = null
            hasMore = true

            // Offline-first: show cached data immediately, mark pending posts, skip network when offline
            val cached = loadCachedFeedItems()
            // Cached items only fill an empty list, so items already on screen are not
            // overwritten.
            if (cached.isNotEmpty() && _items.value.isEmpty()) {
                _items.value = cached
            }
            mergePendingItems()

            if (!isConnected()) {
                _isLoading.value = false
                return@launch
            }

            // This snapshot is taken before the network call; the Ride branch merges against it.
            val previousItems = _items.value
            // Race against 15s timeout so loading never hangs indefinitely
            val result = withTimeoutOrNull(15_000) {
            when (val mode = _feedMode.value) {
                is FeedMode.Club -> {
                    val lastSyncRaw = preferencesManager.lastFeedSyncTimestamp.first()
                    // A delta is only attempted when the list already holds posts; cached group
                    // messages alone force a full first page.
                    val hasCache = _items.value.any { it.source == FeedItemSource.Post }

                    if (lastSyncRaw.isNotEmpty() && hasCache) {
                        // Delta sync: fetch only posts since last sync
                        val result = repository.getDelta(lastSyncRaw, mode.clubId)
                        if (result.isSuccess) {
                            val delta = result.getOrThrow()
                            if (delta.items.size > 100) {
                                // Too much data — treat as cold start
                                loadFeed()
                                return@withTimeoutOrNull
                            }
                            // Merge delta items into existing list
                            val existing = _items.value.toMutableList()
                            for (item in delta.items) {
                                // Known stableIds are replaced in place; unknown ones go to the
                                // front one by one, so new delta items [a, b] end up as [b, a,
                                // ...].
                                val idx = existing.indexOfFirst { it.stableId == item.stableId }
                                if (idx >= 0) existing[idx] = item
                                else existing.add(0, item)
                            }
                            _items.value = existing
                            // Cache updated items
                            cacheFeedItems(existing)
                            // Only save sync timestamp after successful fetch
                            saveCurrentSyncTimestamp()
                        }
                        // A failed delta leaves the current list untouched and skips the cold
                        // fetch.
                        return@withTimeoutOrNull
                    }

                    // Cold start: fetch first page
                    val result = repository.getCombinedFeed(limit = 20, clubId = mode.clubId)
                    if (result.isSuccess) {
                        val page = result.getOrThrow()
                        _items.value = page.items
                        nextCursor = page.nextCursor
                        // More pages exist only when the server returned a cursor.
                        hasMore = nextCursor != null
                        // Cache feed items for offline viewing
                        cacheFeedItems(page.items)
                        // Only save sync timestamp after successful fetch
                        saveCurrentSyncTimestamp()
                    }
                }
                is FeedMode.Ride -> {
                    repository.getRideFeed(rideId = mode.rideId).fold(
                        onSuccess = { page ->
                            // Deduplicate against items already added by HistoriaView (approved messages)
                            val hasMoreFromDedup = page.hasMore || previousItems.any { it.source == FeedItemSource.GroupMessage }
                            _items.value = if (hasMoreFromDedup) {
                                // Group message ids look like "gm_<number>"; only ones whose
                                // suffix parses as a Long take part in deduplication.
                                val existingGmIds = previousItems
                                    .filter { it.source == FeedItemSource.GroupMessage && it.id.startsWith("gm_") }
                                    .mapNotNull { it.id.removePrefix("gm_").toLongOrNull() }
                                    .toSet()
                                // Page group messages already shown are dropped, then old and new
                                // items are merged and sorted newest first.
                                val newItems = page.items.filter { item ->
                                    !(item.source == FeedItemSource.GroupMessage &&
                                      item.id.startsWith("gm_") &&
                                      (item.id.removePrefix("gm_").toLongOrNull() in existingGmIds))
                                }
                                (newItems + previousItems).sortedByDescending { it.timestamp }
                            } else {
                                // Without more pages and without earlier group messages, the page
                                // replaces the list.
                                page.items
                            }
                            nextCursor = page.nextCursor
                            hasMore = page.hasMore || previousItems.any { it.source == FeedItemSource.GroupMessage }

                        },
                        onFailure = { e ->
                            _error.value = e.message
                        }
                    )
                }
                is FeedMode.None -> { /* no-op */ }
            }
            } // end withTimeoutOrNull

            // A null result means the 15s limit hit; the message only shows when there is nothing
            // to display.
            if (result == null && _items.value.isEmpty()) {
                _error.value = "Request timed out. Pull to refresh."
            }
            // Pending posts are merged again because the network result may have replaced the
            // list.
            mergePendingItems()
            _isLoading.value = false
        }
    }

    suspend fun deltaSync() {
        val mode = _feedMode.value
        // Delta sync applies only to club mode.
        if (mode !is FeedMode.Club) return
        if (!isConnected()) return
        val lastSync = preferencesManager.lastFeedSyncTimestamp.first()
        // Without a stored sync time there is no baseline for a delta.
        if (lastSync.isEmpty()) return
        try {
            val result = repository.getDelta(lastSync, mode.clubId)
            if (result.isSuccess) {
                val page = result.getOrThrow()
                if (page.items.size > 100) {
                    // Too much data — treat as cold start
                    loadFeed()
                    return
                }
                // An empty delta changes no items, but the sync time is still saved below.
                if (page.items.isNotEmpty()) {
                    // Replace known items in place, prepend new ones
                    val updated = _items.value.toMutableList()
                    for (item in page.items) {
                        val idx = updated.indexOfFirst { it.stableId == item.stableId }
                        if (idx >= 0) updated[idx] = item
                        else updated.add(0, item)
                    }
                    _items.value = updated
                    cacheFeedItems(updated)
                }
                saveCurrentSyncTimestamp()
            }
            // A failed delta falls back to a full reload
            if (result.exceptionOrNull() != null) {
                loadFeed()
            }
        } catch (e: Exception) {
            // delta sync errors are ignored
        }
    }

}
