/*
 * Drives a feed screen by holding the feed items, comments, loading flags, feed mode, the user's
 * clubs and active group rides as StateFlows that the UI observes. Loading is offline-first:
 * cached items from the feed DAO and queued pending operations are shown first. A network load
 * then fetches either a delta since the stored sync timestamp or a full first page, and later
 * pages follow the cursor kept in nextCursor and hasMore. Reactions, comments, posts and voice
 * notes either update the visible list optimistically or are stored as pending operations when
 * offline or after a network error. Top-level helpers read a video from a content URI and PUT its
 * bytes to an upload URL.
 */
package org.bravorix.android.features.feed.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bravorix.android.core.database.dao.FeedDao
import org.bravorix.android.core.database.dao.PendingOperationDao
import org.bravorix.android.core.database.entity.CachedFeedItem
import org.bravorix.android.core.database.entity.PendingOperationEntity
import org.bravorix.android.core.datastore.PreferencesManager
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.core.sync.ConnectivityObserver
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.features.club.data.ClubRepository
import org.bravorix.android.features.feed.data.FeedRepository
import org.bravorix.android.features.feed.data.model.FeedComment
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.feed.data.model.FeedItemSource
import org.bravorix.android.features.feed.data.model.FeedItemType
import org.bravorix.android.features.feed.data.model.toFeedItem
import org.bravorix.android.features.groupride.data.GroupRideRepository
import org.bravorix.android.features.groupride.data.model.GroupRide

/**
 * Owns all feed state for the screen. Every write to the item list replaces _items.value with a
 * new list rather than mutating it. Items are matched by stableId for reactions, merges and
 * deletes, and by reactionTargetType plus id for comment counts. The feed mode decides which
 * repository serves each load: club modes use the feed repository and ride modes use the group
 * ride repository.
 */
@HiltViewModel
class FeedViewModel @Inject constructor(
    private val repository: FeedRepository,
    private val groupRideRepository: GroupRideRepository,
    private val clubRepository: ClubRepository,
    private val preferencesManager: PreferencesManager,
    private val tokenManager: TokenManager,
    private val connectivityObserver: ConnectivityObserver,
    private val feedDao: FeedDao,
    private val pendingOperationDao: PendingOperationDao,
) : ViewModel() {

    /**
     * Ignoring unknown keys lets cached item JSON and pending-operation payloads parse even when
     * they carry fields the reader does not expect.
     */
    private val jsonParser = Json { ignoreUnknownKeys = true }

    /**
     * The single list the feed shows. Cached items, pending placeholders, delta merges, full pages
     * and optimistic edits all write here, so anything that changes it must keep pending items and
     * server items apart through isPending.
     */
    private val _items = MutableStateFlow<List<FeedItem>>(emptyList())
    val items: StateFlow<List<FeedItem>> = _items.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _comments = MutableStateFlow<List<FeedComment>>(emptyList())
    val comments: StateFlow<List<FeedComment>> = _comments.asStateFlow()

    private val _isLoadingComments = MutableStateFlow(false)
    val isLoadingComments: StateFlow<Boolean> = _isLoadingComments.asStateFlow()

    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    /**
     * Starts as None and stays None until initFeedMode restores a saved mode or picks the first
     * club. Loads, refreshes and paging all branch on this value at the moment they run.
     */
    private val _feedMode = MutableStateFlow<FeedMode>(FeedMode.None)
    val feedMode: StateFlow<FeedMode> = _feedMode.asStateFlow()

    private val _clubs = MutableStateFlow<List<Club>>(emptyList())
    val clubs: StateFlow<List<Club>> = _clubs.asStateFlow()

    private val _activeRides = MutableStateFlow<List<GroupRide>>(emptyList())
    val activeRides: StateFlow<List<GroupRide>> = _activeRides.asStateFlow()

    /**
     * The token manager reports -1 when there is no user id, and that value is turned into null
     * here. Placeholders built in this class then fall back to 0.
     */
    val currentUserId: Int? get() = tokenManager.userId.takeIf { it != -1 }

    private val _showFeedGreenDot = MutableStateFlow(false)
    val showFeedGreenDot: StateFlow<Boolean> = _showFeedGreenDot.asStateFlow()

    // One-shot snackbar message, cleared by snackbarConsumed().
    private val _snackbarEvent = MutableStateFlow<String?>(null)
    val snackbarEvent: StateFlow<String?> = _snackbarEvent.asStateFlow()
    fun snackbarConsumed() { _snackbarEvent.value = null }

    private fun isConnected(): Boolean = connectivityObserver.currentlyConnected()

    /**
     * Holds the latest loadFeed coroutine so that a new call can cancel an older one still in
     * flight.
     */
    private var loadFeedJob: Job? = null
    /**
     * A null cursor asks for the first page. It is reset by full loads and refreshes and advanced
     * by each successful page.
     */
    private var nextCursor: String? = null
    /**
     * Gates loadMore. It is set from the server page each time a page arrives and reset to true
     * whenever the feed restarts.
     */
    private var hasMore = true

    init {
        viewModelScope.launch {
            // Purge cached feed items older than 30 days.
            try {
                // 30 days is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms before now. A failure is
                // swallowed so that startup still loads clubs and the feed.
                feedDao.deleteOlderThan(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1_000)
            } catch (_: Exception) {
            }

            // Clubs and rides are loaded before the mode is resolved, so fallbackToClubMode can
            // normally use _clubs without fetching them a second time.
            loadClubs()
            loadActiveRides()
            // Determine initial feed mode
            initFeedMode()
        }

        // Queued feed operations are replayed by SyncWorker, which ConnectivityObserver starts on
        // every reconnect.
        viewModelScope.launch {
            // Each reconnect event re-runs the mode setup only while it is still incomplete. A
            // feed that already has a mode is not reloaded here.
            connectivityObserver.reconnectEvent.collect {
                // Retry the feed mode setup if the first attempt left no clubs or no mode.
                if (_clubs.value.isEmpty() || _feedMode.value == FeedMode.None) {
                    initFeedMode()
                }
            }
        }
    }

    /**
     * Number of queued offline operations. Shows 0 if the count query fails. The query stays
     * active for 5000 ms after the last subscriber leaves, so a quick re-subscribe does not
     * restart it.
     */
    val pendingCount: StateFlow<Int> =
        pendingOperationDao
            .observePendingCount()
            .catch { emit(0) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * A failed fetch leaves _clubs as it was, which may be the empty initial list.
     */
    private suspend fun loadClubs() {
        clubRepository.getMyClubs().onSuccess { _clubs.value = it }
    }

    private suspend fun loadActiveRides() {
        // Accepted rides from both the upcoming and past lists that are inside their visibility window.
        val responses = buildList {
            // Each list is fetched on its own, so a failure of one still keeps the rides from the
            // other.
            groupRideRepository.getGroupRides("upcoming").onSuccess { addAll(it.rides) }
            groupRideRepository.getGroupRides("past").onSuccess { addAll(it.rides) }
        }
        _activeRides.value = responses
            .filter { it.userStatus == "accepted" && isWithinVisibilityWindow(it) }
            .sortedWith(compareBy<GroupRide> {
                // Sorting runs before distinctBy, which keeps the first copy. A ride returned by
                // both lists therefore survives as its active copy over its scheduled copy. Ranks
                // are 0 for active, 1 for scheduled, 2 for the rest; equal ranks go by start time.
                when {
                    it.isActive -> 0
                    it.isScheduled -> 1
                    else -> 2
                }
            }.then(StartTimeComparator()))
            .distinctBy { it.id }

        // Green dot: an active ride, or a scheduled ride inside its visibility window.
        _showFeedGreenDot.value = _activeRides.value.any { ride ->
            ride.isActive ||
                (ride.isScheduled && isWithinVisibilityWindow(ride))
        }
    }

/**
 * The window runs from 12 hours before the start to 12 hours after the end. For example, a ride
 * starting at 08:00 with no usable endTime is given an end of 12:00, so it counts from 20:00 the
 * previous day until midnight after the ride. Both times are cut to their first 19 characters,
 * which drops fractions of a second and any offset, and they are compared with the device's local
 * clock. An unparseable startTime gives false, while an unparseable endTime only falls back to the
 * 4-hour default.
 */
private fun isWithinVisibilityWindow(ride: GroupRide): Boolean {
        val startTimeStr = ride.startTime ?: return false
        return try {
            val startDt = LocalDateTime.parse(startTimeStr.take(19), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            val endDt = ride.endTime?.let {
                try { LocalDateTime.parse(it.take(19), DateTimeFormatter.ISO_LOCAL_DATE_TIME) }
                catch (e: Exception) { null }
            } ?: startDt.plusHours(4) // default 4h ride duration if no usable endTime
            val now = LocalDateTime.now()
            now >= startDt.minusHours(12) && now <= endDt.plusHours(12)
        } catch (e: Exception) {
            false
        }
    }

    // --- Feed mode persistence ---

    private fun initFeedMode() {
        viewModelScope.launch {
            // first() reads the stored value once and does not keep observing it.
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

    /**
     * Reverses saveFeedManualMode. The limit of 3 keeps colons inside the name, so "club:7:A:B"
     * gives club 7 named "A:B". A string with fewer than three parts, a non-integer id or an
     * unknown type gives null. "club:7:" is accepted with an empty name.
     */
    private fun deserializeFeedMode(raw: String): FeedMode? {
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

    /**
     * Reuses the clubs already loaded and fetches them only when the list is empty, storing a
     * successful result for later callers. No clubs means FeedMode.None and no load. Otherwise the
     * first club is used, named by shortName or by name when shortName is empty.
     */
    private suspend fun fallbackToClubMode() {
        val clubs = _clubs.value.ifEmpty {
            val result = clubRepository.getMyClubs()
            if (result.isSuccess) result.getOrThrow().also { _clubs.value = it }
            else emptyList()
        }
        if (clubs.isEmpty()) {
            _feedMode.value = FeedMode.None
        } else {
            val firstClub = clubs.first()
            _feedMode.value = FeedMode.Club(
                firstClub.id,
                firstClub.shortName.ifEmpty { firstClub.name }
            )
            loadFeed()
        }
    }

    // --- Public API ---

    fun setModeManual(mode: FeedMode) {
        // The list and paging are reset synchronously, so the old mode's items disappear before
        // any network work starts.
        _feedMode.value = mode
        _items.value = emptyList()
        nextCursor = null
        hasMore = true
        loadFeedJob?.cancel()
        // Persist manual choice; the cache and sync time hold the previous feed, so the chosen one starts afresh.
        viewModelScope.launch {
            saveFeedManualMode(mode)
            // Because the cache is emptied and the timestamp blanked before loadFeed runs,
            // loadFeed finds no cached posts and no sync time, and it takes the full-load path for
            // the new mode.
            feedDao.clearAll()
            preferencesManager.setLastFeedSyncTimestamp("")
            loadFeed()
        }
    }

    /**
     * Restarts the feed from scratch. It shows the cache and pending items, stops if offline, and
     * otherwise runs either a delta merge or a full first page within 15 s. Pending items are
     * merged again at the end, because a full load replaces the list with server items only.
     */
    fun loadFeed() {
        loadFeedJob?.cancel()
        loadFeedJob = viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            nextCursor = null
            hasMore = true

            // Offline-first: show cached data immediately, mark pending posts, skip network when offline
            val cached = loadCachedFeedItems()
            // The cache only fills an empty list, so a list already on screen is not replaced by
            // possibly older cached data.
            if (cached.isNotEmpty() && _items.value.isEmpty()) {
                _items.value = cached
            }
            mergePendingItems()

            if (!isConnected()) {
                _isLoading.value = false
                return@launch
            }

            // This snapshot is taken before the network call; a network failure falls back to it.
            val previousItems = _items.value
            // Taken before any request, so the saved sync time never falls after changes the
            // request could have missed.
            val fetchedAt = Instant.now()
            // Race against 15s timeout so loading never hangs indefinitely
            val result = withTimeoutOrNull(15_000) {
            when (val mode = _feedMode.value) {
                is FeedMode.Club -> {
                    val lastSyncRaw = preferencesManager.lastFeedSyncTimestamp.first()
                    // A delta is only useful on top of server posts. Pending placeholders or ride
                    // posts alone do not count as a cache.
                    val hasCache = _items.value.any { it.source == FeedItemSource.Post }

                    if (lastSyncRaw.isNotEmpty() && hasCache) {
                        // Delta sync: fetch only posts since last sync
                        val result = repository.getDelta(lastSyncRaw, mode.clubId)
                        if (result.isSuccess) {
                            val delta = result.getOrThrow()
                            // More than 100 changed items means the delta is treated as too large
                            // to merge.
                            if (delta.items.size > 100) {
                                // Too much data — treat as cold start
                                loadFeed()
                                return@withTimeoutOrNull
                            }
                            // Merge delta items into existing list
                            val existing = _items.value.toMutableList()
                            // A known stableId is replaced in place, and an unknown one is
                            // inserted at index 0. New items therefore end up in reverse delta
                            // order: a delta of new items A then B puts B first, then A.
                            for (item in delta.items) {
                                val idx = existing.indexOfFirst { it.stableId == item.stableId }
                                if (idx >= 0) existing[idx] = item
                                else existing.add(0, item)
                            }
                            _items.value = existing
                            // Cache updated items
                            cacheFeedItems(existing)
                            // Only save sync timestamp after successful fetch
                            saveCurrentSyncTimestamp(fetchedAt)
                        }
                        // This return sits outside the success check. A failed delta leaves the
                        // list as it is, and no full load follows in this path.
                        return@withTimeoutOrNull
                    }
                }
                else -> {}
            }
            // Cold start, ride feed or no feed.
            loadFeedResult(previousItems, fetchedAt)
            } // end withTimeoutOrNull

            // A null result means the 15 s timeout expired. The error is shown only when there is
            // nothing to display; a list already on screen stays without a message.
            if (result == null && _items.value.isEmpty()) {
                _error.value = "Request timed out. Pull to refresh."
            }
            // A full load sets _items to the server list alone, so queued posts are put back on
            // top here.
            mergePendingItems()
            _isLoading.value = false
        }
    }

    /**
     * Merges changes since the stored sync time into the current list without resetting it. It
     * returns silently outside club mode, when offline, or when no sync has happened yet.
     */
    suspend fun deltaSync() {
        val mode = _feedMode.value
        if (mode !is FeedMode.Club) return
        if (!isConnected()) return
        val lastSync = preferencesManager.lastFeedSyncTimestamp.first()
        val fetchedAt = Instant.now()
        // An empty timestamp means no full load has succeeded since the mode was set, and a delta
        // needs that starting point.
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
                // An empty delta still moves the sync time forward to fetchedAt, so the next delta
                // starts from this request.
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
                saveCurrentSyncTimestamp(fetchedAt)
            }
            // A failed delta falls back to a full reload
            if (result.exceptionOrNull() != null) {
                loadFeed()
            }
        } catch (e: Exception) {
            // delta sync errors are ignored
        }
    }

    // MARK: - Lifecycle

    fun onResume() {
        // Only do a delta sync on resume — don't reset the feed
        viewModelScope.launch {
            // Runs in the ViewModel scope so callers need not be suspending. The list, cursor and
            // flags are left as they are.
            deltaSync()
        }
    }

    // MARK: - Loading

    private suspend fun saveCurrentSyncTimestamp(fetchedAt: Instant) {
        // UTC with offset, so the string ends in Z. The time the fetch started is saved, so items
        // created while it ran come with the next delta.
        val now = fetchedAt.atOffset(ZoneOffset.UTC)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        preferencesManager.setLastFeedSyncTimestamp(now)
    }

    /**
     * Pull-to-refresh. Offline it only clears the refreshing flag and keeps the list. Ride mode
     * always reloads the first page. Club mode tries a delta first and falls back to a full first
     * page when there is no sync time, the delta fails, or it holds more than 100 items.
     */
    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true

            if (!isConnected()) {
                _isRefreshing.value = false
                return@launch
            }

            // Reset pagination for a fresh load.
            nextCursor = null

            val mode = _feedMode.value

            when (mode) {
                is FeedMode.Ride -> {
                    // Ride feeds have no delta path, so the list is always replaced with the first
                    // page.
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
                    val lastSync = preferencesManager.lastFeedSyncTimestamp.first()
                    val fetchedAt = Instant.now()
                    if (lastSync.isNotEmpty()) {
                        // On success with 100 items or fewer, the delta is merged like in
                        // loadFeed, the cursor and hasMore are taken from the delta page, and the
                        // sync time is saved.
                        val deltaResult = repository.getDelta(lastSync, mode.clubId)
                        deltaResult.onSuccess { page ->
                            // More than 100 changes: fall back to the full load below
                            if (page.items.size <= 100) {
                                if (page.items.isNotEmpty()) {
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
                                saveCurrentSyncTimestamp(fetchedAt)
                                _isRefreshing.value = false
                                // onSuccess is inline, so this return leaves the whole launch and
                                // skips the full load below.
                                return@launch
                            }
                        }
                    }

                    // Fallback: full club-scoped paged load
                    val result = repository.getFeed(clubId = mode.clubId)
                    // Replaces the list entirely with the first page, including any pending
                    // placeholders shown before, and caches that page.
                    result.onSuccess { page ->
                        _items.value = page.items
                        nextCursor = page.nextCursor
                        hasMore = page.hasMore
                        cacheFeedItems(page.items)
                        saveCurrentSyncTimestamp(fetchedAt)
                    }
                    result.onFailure { error ->
                        if (error !is ApiError.Network || _items.value.isEmpty()) {
                            _error.value = (error as? ApiError)?.displayMessage ?: error.message
                        }
                    }
                }
                // There is no feed to refresh, so the flag is cleared and nothing is fetched.
                FeedMode.None -> {
                    _isRefreshing.value = false
                    return@launch
                }
            }

            _isRefreshing.value = false
        }
    }

    fun loadMore() {
        // Prevents a page request from overlapping a load, a refresh or another page, and stops
        // once the server reports no further pages.
        if (_isLoadingMore.value || _isLoading.value || _isRefreshing.value || !hasMore) return

        viewModelScope.launch {
            _isLoadingMore.value = true

            val mode = _feedMode.value
            when (mode) {
                is FeedMode.Ride -> {
                    // Appends the next ride page after the current cursor. The cursor and hasMore
                    // move forward only on success.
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
                    // A club page is appended as it arrives, with no de-duplication by stableId.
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

    /**
     * Flips the chosen reaction locally first. For example, "clubup" on an item with hasClubup
     * false and count 3 gives true and 4, and toggling again gives false and 3. Any emoji other
     * than "clubup" and "ass" leaves the local item unchanged but is still queued or sent.
     */
    fun toggleReaction(item: FeedItem, emoji: String) {
        viewModelScope.launch {
            val isClubup = emoji == "clubup"
            _items.value = _items.value.map {
                if (it.stableId == item.stableId) {
                    val newHasSelected = if (isClubup) !it.hasClubup else !it.hasAss
                    val newClubupCount = if (isClubup) it.clubupCount + if (newHasSelected) 1 else -1 else it.clubupCount
                    val newAssCount = if (emoji == "ass") it.assCount + if (newHasSelected) 1 else -1 else it.assCount
                    it.copy(
                        clubupCount = newClubupCount,
                        assCount = newAssCount,
                        hasClubup = if (isClubup) newHasSelected else it.hasClubup,
                        hasAss = if (emoji == "ass") newHasSelected else it.hasAss,
                    )
                } else {
                    it
                }
            }

            // Offline, the optimistic state stays on screen and the reaction is stored as a
            // pending operation.
            if (!isConnected()) {
                queuePendingReaction(item.reactionTargetType, item.id, emoji)
                return@launch
            }

            // On success the server's counts and flags overwrite the optimistic values.
            repository.toggleReaction(item.reactionTargetType, item.id, emoji)
                .onSuccess { updated ->
                    _items.value = _items.value.map {
                        if (it.stableId == item.stableId) {
                            it.copy(
                                clubupCount = updated.clubupCount,
                                assCount = updated.assCount,
                                hasClubup = updated.hasClubup,
                                hasAss = updated.hasAss,
                            )
                        } else {
                            it
                        }
                    }
                }
                .onFailure {
                    // On failure the counts and flags are restored from the item passed in, which
                    // is the state before the tap.
                    _items.value = _items.value.map {
                        if (it.stableId == item.stableId) {
                            it.copy(
                                clubupCount = item.clubupCount,
                                assCount = item.assCount,
                                hasClubup = item.hasClubup,
                                hasAss = item.hasAss,
                            )
                        } else {
                            it
                        }
                    }
                }
        }
    }

    /**
     * Replaces the comment list on success. A failure leaves the previous list, which may belong
     * to another target.
     */
    fun loadComments(targetType: String, targetId: Int) {
        viewModelScope.launch {
            _isLoadingComments.value = true
            repository.getComments(targetType, targetId).onSuccess { _comments.value = it }
            _isLoadingComments.value = false
        }
    }

    fun createComment(targetType: String, targetId: Int, content: String) {
        viewModelScope.launch {
            // Offline, the comment is queued and also shown at once. The item's count is raised so
            // the feed matches the comment list.
            if (!isConnected()) {
                queuePendingComment(targetType, targetId, content)
                // Locally queued comments get a temporary negative id until they are posted
                val offlineComment = FeedComment(
                    id = -(System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                    userId = currentUserId,
                    userFirstName = null,
                    userLastName = null,
                    userProfilePicture = null,
                    text = content,
                    isAiGenerated = false,
                    createdAt = Instant.now().toString(),
                )
                // Appended to the end of the list, where the server copy from the online path also
                // goes.
                _comments.value = _comments.value + offlineComment
                _items.value = _items.value.map {
                    if (it.reactionTargetType == targetType && it.id == targetId) {
                        it.copy(commentCount = it.commentCount + 1)
                    } else {
                        it
                    }
                }
                _snackbarEvent.value = "Comment will be posted when online"
                return@launch
            }

            // This path has no failure branch, so a failed post changes no state and shows no
            // message.
            repository.createComment(targetType, targetId, content)
                .onSuccess { created ->
                    _comments.value = _comments.value + created
                    _items.value = _items.value.map {
                        if (it.reactionTargetType == targetType && it.id == targetId) {
                            it.copy(commentCount = it.commentCount + 1)
                        } else {
                            it
                        }
                    }
                }
        }
    }

    /**
     * The comment and the count change only after the server confirms. The count is floored at 0,
     * so 0 stays 0.
     */
    fun deleteComment(commentId: Int, targetType: String, targetId: Int) {
        viewModelScope.launch {
            repository.deleteComment(commentId)
                .onSuccess {
                    _comments.value = _comments.value.filterNot { it.id == commentId }
                    _items.value = _items.value.map {
                        if (it.reactionTargetType == targetType && it.id == targetId) {
                            it.copy(commentCount = (it.commentCount - 1).coerceAtLeast(0))
                        } else {
                            it
                        }
                    }
                }
        }
    }

    fun createPhotoPost(
        imageData: ByteArray?,
        text: String?,
        latitude: Double?,
        longitude: Double?,
        locationName: String?,
        clubIds: List<Int> = emptyList()
    ) {
        // Only a call with both values null does nothing. An empty text string still continues.
        if (imageData == null && text == null) return
        // Explicit club ids win. Otherwise the current club is used, and ride or None mode gives
        // an empty list. The mode is read when the call is made, before the coroutine starts.
        val resolvedClubIds = if (clubIds.isNotEmpty()) clubIds
            else listOfNotNull((_feedMode.value as? FeedMode.Club)?.clubId)
        viewModelScope.launch {
            // When offline, the post is queued without ever setting the uploading flag.
            // Offline, a photo is queued here; a text-only post goes through createTextPost, which
            // queues it as a text post.
            if (!isConnected() && imageData != null) {
                queuePendingPhotoPost(imageData, text, latitude, longitude, locationName, resolvedClubIds)
                _snackbarEvent.value = "Post will be uploaded when online"
                return@launch
            }
            // The flag covers both the photo upload and the text-post path below.
            _isUploading.value = true
            if (imageData != null) {
                // A successful upload refreshes the feed so the new post arrives from the server.
                repository.createPhotoPost(imageData, text, latitude, longitude, locationName, resolvedClubIds)
                    .onSuccess { refresh() }
                    .onFailure {
                        // A network failure queues the same post offline. Other errors are shown
                        // through their message.
                        if (it is ApiError.Network) {
                            queuePendingPhotoPost(imageData, text, latitude, longitude, locationName, resolvedClubIds)
                            _snackbarEvent.value = "Post will be uploaded when online"
                        } else {
                            _error.value = it.message
                        }
                    }
            } else if (text != null) {
                // Without an image, the text is posted as a text post; createTextPost handles its
                // own offline queueing.
                createTextPost(text, resolvedClubIds)
            }
            _isUploading.value = false
        }
    }

    /**
     * Uploads a video in three steps: get an upload URL and its final video URL, PUT the file
     * bytes to the upload URL, and then create a post that points at the video URL. Unlike photos,
     * nothing is queued offline; any failure becomes an error message.
     */
    fun createVideoPost(
        videoUri: Uri,
        durationS: Int,
        text: String?,
        latitude: Double? = null,
        longitude: Double? = null,
        locationName: String? = null,
        clubIds: List<Int> = emptyList(),
        context: Context
    ) {
        val resolvedClubIds = if (clubIds.isNotEmpty()) clubIds
            else listOfNotNull((_feedMode.value as? FeedMode.Club)?.clubId)
        viewModelScope.launch {
            _isUploading.value = true
            try {
                // getOrThrow turns a failed result into an exception, so a failure here skips the
                // read and the upload and reaches the catch.
                val (uploadUrl, videoUrl) = repository.getVideoUploadUrl().getOrThrow()
                // Reading and uploading run on the IO dispatcher because both block the thread.
                val bytes = withContext(Dispatchers.IO) { readVideoBytes(context, videoUri) }
                if (bytes == null) throw Exception("Cannot read video file")
                // Send the video bytes to the upload URL. Any non-2xx status throws before the
                // post is created, so no post points at a video that failed to upload.
                withContext(Dispatchers.IO) { uploadVideo(uploadUrl, bytes) }
                // A failure here sets the error without the "Video upload failed" prefix used by
                // the catch.
                repository.createVideoPost(
                    videoUrl, null, durationS, text, latitude, longitude, locationName, resolvedClubIds
                ).onSuccess { refresh() }
                    .onFailure { _error.value = it.message }
            } catch (e: Exception) {
                _error.value = "Video upload failed: ${e.message}"
            }
            _isUploading.value = false
        }
    }

    /**
     * Shows a pending placeholder at once, then uploads the note or queues it. Success removes the
     * placeholder and refreshes. A network failure keeps the placeholder and queues the note. Any
     * other failure removes the placeholder and shows the error.
     */
    fun uploadVoiceNote(
        file: File,
        durationSeconds: Int,
        latitude: Double?,
        longitude: Double?,
        locationName: String?,
        clubIds: List<Int>,
    ) {
        val effectiveClubIds = if (clubIds.isEmpty()) {
            listOfNotNull((_feedMode.value as? FeedMode.Club)?.clubId)
        } else {
            clubIds
        }

        // The hash of a random UUID string gives an id that can be any Int, including a negative
        // one. The placeholder is later found and removed by this id.
        val pendingId = java.util.UUID.randomUUID().toString().hashCode()
        // The audio URL is the local file as a file: URI, and userId falls back to 0 when no user
        // is known.
        val syntheticItem = FeedItem(
            itemType = FeedItemType.VOICE_NOTE,
            id = pendingId,
            userId = currentUserId ?: 0,
            audioUrl = file.toURI().toString(),
            durationS = durationSeconds,
            timestamp = Instant.now().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            latitude = latitude,
            longitude = longitude,
            locationName = locationName,
            isPending = true,
        )

        // The placeholder goes on top before any network work, so the note shows at once, marked
        // pending.
        _items.value = listOf(syntheticItem) + _items.value

        viewModelScope.launch {
            // Offline, the placeholder stays in the list and the note is queued. A later
            // mergePendingItems replaces it with the queued entry.
            if (!isConnected()) {
                queuePendingVoiceNote(file, durationSeconds, latitude, longitude, locationName, effectiveClubIds)
                _snackbarEvent.value = "Voice note will be uploaded when online"
                return@launch
            }

            repository.uploadVoiceNote(file, durationSeconds, latitude, longitude, locationName, effectiveClubIds)
                .onSuccess {
                    // The placeholder gives way to the server's copy that refresh brings.
                    _items.value = _items.value.filter { it.id != pendingId }
                    refresh()
                }
                .onFailure { e ->
                    when (e) {
                        is ApiError.Network -> {
                            queuePendingVoiceNote(file, durationSeconds, latitude, longitude, locationName, effectiveClubIds)
                            _snackbarEvent.value = "Voice note will be uploaded when online"
                        }
                        else -> {
                            _items.value = _items.value.filter { it.id != pendingId }
                            _error.value = e.message
                        }
                    }
                }
        }
    }

    /**
     * The server deletes by item id, and the item leaves the list by stableId only after success.
     * A failure changes nothing.
     */
    fun deleteFeedPost(item: FeedItem) {
        viewModelScope.launch {
            repository.deleteFeedPost(item.id).onSuccess {
                _items.value = _items.value.filter { it.stableId != item.stableId }
            }
        }
    }

    /**
     * After the server accepts the new clubs, a refresh reloads the feed rather than editing the
     * item locally.
     */
    fun updatePostClubs(postId: Int, clubIds: List<Int>) {
        viewModelScope.launch {
            repository.updateFeedPostClubs(postId, clubIds)
                .onSuccess { refresh() }
        }
    }

    // pendingCount follows the database, so there is nothing to refresh by hand.
    fun refreshPendingCount() {}

    /**
     * Reads cached rows through getItems(500) and parses each row's JSON back into a FeedItem. A
     * row that fails to parse, or that is not a JSON object, is skipped. A failure of the query
     * itself gives an empty list.
     */
    private suspend fun loadCachedFeedItems(): List<FeedItem> {
        return try {
            val cached = feedDao.getItems(500)
            cached.mapNotNull { item ->
                try {
                    val jsonElement = jsonParser.parseToJsonElement(item.jsonData)
                    val jsonObject = jsonElement as? JsonObject
                    jsonObject?.let { FeedItem.fromJson(it) }
                } catch (_: Exception) {
                    null
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Writes every given item with its JSON, its parsed timestamp in epoch ms and the current time
     * as cachedAt. Any failure is ignored, so caching never interrupts a load.
     */
    private suspend fun cacheFeedItems(items: List<FeedItem>) {
        try {
            val cachedItems = items.map { item ->
                CachedFeedItem(
                    stableId = item.stableId,
                    jsonData = serializeFeedItemToJson(item),
                    timestamp = parseTimestampEpoch(item.timestamp),
                    cachedAt = System.currentTimeMillis(),
                )
            }
            feedDao.insertAll(cachedItems)
        } catch (_: Exception) {
            // Ignore cache failures
        }
    }

    /**
     * Builds the JSON text stored in the cache, which loadCachedFeedItems later hands to
     * FeedItem.fromJson. Scalar fields go under snake_case keys, followed by arrays for photos,
     * media, voice notes, recent reactors and club ids.
     */
    private fun serializeFeedItemToJson(item: FeedItem): String {
        val map = mutableMapOf<String, Any?>()
        map["item_type"] = item.itemType.value
        map["id"] = item.id
        map["strava_activity_id"] = item.stravaActivityId
        map["name"] = item.name
        map["type"] = item.type
        map["distance"] = item.distance
        map["moving_time"] = item.movingTime
        map["total_elevation_gain"] = item.totalElevationGain
        map["average_speed"] = item.averageSpeed
        map["elapsed_time"] = item.elapsedTime
        map["average_watts"] = item.averageWatts
        map["max_watts"] = item.maxWatts
        map["average_heartrate"] = item.averageHeartrate
        map["max_heartrate"] = item.maxHeartrate
        map["max_speed"] = item.maxSpeed
        map["calories"] = item.calories
        map["tss"] = item.tss
        map["suffer_score"] = item.sufferScore
        map["polyline"] = item.polyline
        map["location_city"] = item.locationCity
        map["location_country"] = item.locationCountry
        map["clubup_count"] = item.clubupCount
        map["ass_count"] = item.assCount
        map["has_clubup"] = item.hasClubup
        map["has_ass"] = item.hasAss
        map["comment_count"] = item.commentCount
        map["ai_comment"] = item.aiComment
        map["user_id"] = item.userId
        map["user_name"] = item.userName
        map["user_first_name"] = item.userFirstName
        map["user_last_name"] = item.userLastName
        map["user_profile_picture"] = item.userProfilePicture
        map["audio_url"] = item.audioUrl
        map["duration_s"] = item.durationS
        map["transcript"] = item.transcript
        map["image_url"] = item.imageUrl
        map["text_content"] = item.textContent
        map["latitude"] = item.latitude
        map["longitude"] = item.longitude
        map["location_name"] = item.locationName
        map["timestamp"] = item.timestamp
        map["ride_story_id"] = item.rideStoryId
        map["ride_id"] = item.rideId
        map["cover_image_url"] = item.coverImageUrl
        map["item_count"] = item.itemCount
        map["participant_count"] = item.participantCount
        map["total_distance"] = item.totalDistance
        map["total_elevation"] = item.totalElevation
        map["duration_minutes"] = item.durationMinutes

        val jsonObj = buildJsonObject {
            // Values of other types are left out of the JSON
            map.forEach { (key, value) ->
                when (value) {
                    is String -> put(key, JsonPrimitive(value))
                    is Int -> put(key, JsonPrimitive(value))
                    is Long -> put(key, JsonPrimitive(value))
                    is Double -> put(key, JsonPrimitive(value))
                    is Boolean -> put(key, JsonPrimitive(value))
                    // Null values are written as JSON null, so the key is still present.
                    null -> put(key, JsonNull)
                    else -> {}
                }
            }

            // Each nested array is always written, as an empty array when the item has none.
            val photosArr = buildJsonArray {
                item.photos.forEach { photo ->
                    val photoObj = buildJsonObject {
                        put("id", JsonPrimitive(photo.id))
                        put("url_100", photo.url100?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("url_600", photo.url600?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("url_original", photo.urlOriginal?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("caption", photo.caption?.let { JsonPrimitive(it) } ?: JsonNull)
                    }
                    add(photoObj)
                }
            }
            put("photos", photosArr)

            val mediaArr = buildJsonArray {
                item.media.forEach { media ->
                    val mediaObj = buildJsonObject {
                        put("url", JsonPrimitive(media.url))
                        put("type", JsonPrimitive(media.type))
                        put("thumbnail_url", media.thumbnailUrl?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("duration_s", media.durationS?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("width", media.width?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("height", media.height?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("position", JsonPrimitive(media.position))
                    }
                    add(mediaObj)
                }
            }
            put("media", mediaArr)

            val voiceArr = buildJsonArray {
                item.voiceNotes.forEach { note ->
                    val noteObj = buildJsonObject {
                        put("id", JsonPrimitive(note.id))
                        put("audio_url", JsonPrimitive(note.audioUrl))
                        put("duration_s", JsonPrimitive(note.durationS))
                        put("transcript", note.transcript?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("clubup_count", JsonPrimitive(note.clubupCount))
                        put("ass_count", JsonPrimitive(note.assCount))
                        put("has_clubup", JsonPrimitive(note.hasClubup))
                        put("has_ass", JsonPrimitive(note.hasAss))
                        put("latitude", note.latitude?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("longitude", note.longitude?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("location_name", note.locationName?.let { JsonPrimitive(it) } ?: JsonNull)
                    }
                    add(noteObj)
                }
            }
            put("voice_notes", voiceArr)

            val reactorsArr = buildJsonArray {
                item.recentReactors.forEach { reactor ->
                    val reactorObj = buildJsonObject {
                        put("user_id", JsonPrimitive(reactor.userId))
                        put(
                            "user_profile_picture",
                            reactor.userProfilePicture?.let { JsonPrimitive(it) } ?: JsonNull
                        )
                    }
                    add(reactorObj)
                }
            }
            put("recent_reactors", reactorsArr)

            val clubIdsArr = buildJsonArray {
                item.clubIds.forEach { id -> add(JsonPrimitive(id)) }
            }
            put("club_ids", clubIdsArr)
        }

        return jsonObj.toString()
    }

    /**
     * Takes the first 19 characters, the date and time to the second, and reads them in the
     * device's time zone. A value ending in "10:15:30.123Z" is therefore read as 10:15:30 local
     * time, not UTC. A null or unparseable value gives 0.
     */
    private fun parseTimestampEpoch(timestamp: String?): Long {
        if (timestamp == null) return 0L
        return try {
            val trimmed = timestamp.take(19)
            val localDateTime = LocalDateTime.parse(trimmed, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: Exception) {
            0L
        }
    }

    // Puts queued posts and voice notes in front of the feed, replacing any pending items shown before
    private suspend fun mergePendingItems() {
        // Any failure here leaves the list untouched.
        try {
            val pendingOps = pendingOperationDao.getPending()
            
            // Only posts and voice notes become feed items. Queued reactions and comments are
            // counted but never shown as items.
            val filteredPending = pendingOps.filter {
                it.operationType in listOf("text_post", "photo_post", "voice_note")
            }
            
            // With nothing queued, the method returns before touching the list, so pending items
            // already shown stay as they are.
            if (filteredPending.isEmpty()) return

            val pendingItems = filteredPending.mapNotNull { op ->
                try {
                    val obj = (jsonParser.parseToJsonElement(op.payload) as? JsonObject)
                    // Text posts store their text under "content" and photo posts under
                    // "text_content", so both keys are tried.
                    val textContent = (obj?.get("content") as? JsonPrimitive)?.content ?: (obj?.get("text_content") as? JsonPrimitive)?.content

                    // Text posts are shown with the photo post type, because only voice notes get
                    // a type of their own.
                    val itemType = when (op.operationType) {
                        "voice_note" -> FeedItemType.VOICE_NOTE
                        "photo_post" -> FeedItemType.PHOTO_POST
                        else -> FeedItemType.PHOTO_POST
                    }

                    FeedItem(
                        itemType = itemType,
                        id = op.id.hashCode(),
                        photos = emptyList(),
                        clubupCount = 0,
                        assCount = 0,
                        hasClubup = false,
                        hasAss = false,
                        recentReactors = emptyList(),
                        commentCount = 0,
                        voiceNotes = emptyList(),
                        textContent = textContent,
                        latitude = op.latitude,
                        longitude = op.longitude,
                        locationName = op.locationName,
                        timestamp = Instant.ofEpochMilli(op.createdAt).atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                        userId = currentUserId ?: 0,
                        isPending = true
                    )
                } catch (e: Exception) {
                    null
                }
            }

            if (pendingItems.isNotEmpty()) {
                // All items marked pending are dropped, including a voice-note placeholder from
                // uploadVoiceNote, and replaced by the queued entries in front of the server
                // items.
                val currentNonPending = _items.value.filter { !it.isPending }
                _items.value = pendingItems + currentNonPending
            }
        } catch (e: Exception) {}
    }

    /**
     * Posts the text with its club ids and refreshes on success. Offline, after a network failure,
     * or after a thrown exception, the post is queued instead. Other failures show their message.
     */
    private suspend fun createTextPost(text: String, clubIds: List<Int>) {
        if (!isConnected()) {
            queuePendingTextPost(text, clubIds)
            _snackbarEvent.value = "Post will be uploaded when online"
            return
        }
        try {
            val body = buildJsonObject {
                put("content", JsonPrimitive(text))
                put("club_ids", buildJsonArray {
                    clubIds.forEach { add(JsonPrimitive(it)) }
                })
            }
            repository.createTextPost(body)
                .onSuccess { refresh() }
                .onFailure { e ->
                    // Network failures are queued for a later upload; other errors are shown
                    if (e is ApiError.Network) {
                        queuePendingTextPost(text, clubIds)
                        _snackbarEvent.value = "Post will be uploaded when online"
                    } else {
                        _error.value = e.message
                    }
                }
        } catch (e: Exception) {
            queuePendingTextPost(text, clubIds)
            _snackbarEvent.value = "Post will be uploaded when online"
        }
    }

    private suspend fun queuePendingTextPost(text: String, clubIds: List<Int>) {
        // A Kotlin list prints as "[1, 2]" or "[]", which is also a valid JSON array. The same
        // text serves as the club ids column and inside the payload.
        val clubIdsStr = clubIds.toString()
        // JsonPrimitive writes the text as a quoted JSON string with quotes, backslashes and
        // control characters such as newlines escaped.
        val jsonStr = "{\"content\":${JsonPrimitive(text)},\"club_ids\":$clubIds}"
        // For text "hi" and clubs 1 and 2, the payload is {"content":"hi","club_ids":[1, 2]}.
        pendingOperationDao.insert(
            PendingOperationEntity(
                id = java.util.UUID.randomUUID().toString(),
                operationType = "text_post",
                payload = jsonStr,
                createdAt = System.currentTimeMillis(),
                clubIdsJson = clubIdsStr
            )
        )
    }

    private suspend fun queuePendingReaction(targetType: String, targetId: Int, reactionType: String) {
        // The target type and reaction type go into the JSON as raw text between quotes, and the
        // target id as a bare number.
        val jsonStr = "{\"target_type\":\"$targetType\",\"target_id\":$targetId,\"reaction_type\":\"$reactionType\"}"
        pendingOperationDao.insert(
            PendingOperationEntity(
                id = java.util.UUID.randomUUID().toString(),
                operationType = "reaction",
                payload = jsonStr,
                createdAt = System.currentTimeMillis()
            )
        )
        refreshPendingCount()
    }

    private suspend fun queuePendingComment(targetType: String, targetId: Int, content: String) {
        // The content goes through JsonPrimitive, which quotes and escapes it, while the target
        // type is inserted raw.
        val jsonStr = "{\"target_type\":\"$targetType\",\"target_id\":$targetId,\"content\":${JsonPrimitive(content)}}"
        pendingOperationDao.insert(
            PendingOperationEntity(
                id = java.util.UUID.randomUUID().toString(),
                operationType = "comment",
                payload = jsonStr,
                createdAt = System.currentTimeMillis()
            )
        )
        refreshPendingCount()
    }

    /**
     * Writes the image bytes to a file named pending_photo_ with the current millis in the temp
     * directory, then stores only that file's path. For an image with text "hi", the payload is
     * {"localFilePath":"/…/pending_photo_123.jpg","text_content":"hi"}. The location and club ids
     * go into their own columns.
     */
    private suspend fun queuePendingPhotoPost(
        imageData: ByteArray?,
        text: String?,
        latitude: Double?,
        longitude: Double?,
        locationName: String?,
        clubIds: List<Int>
    ) {
        val jsonPayloadBuilder = StringBuilder()
        jsonPayloadBuilder.append("{")

        // The image is written to the temp directory and only its path is stored
        if (imageData != null) {
            val fileName = "pending_photo_${System.currentTimeMillis()}.jpg"
            // "/tmp" is used only when the JVM reports no temp directory.
            val tempDir = System.getProperty("java.io.tmpdir") ?: "/tmp"
            val imageFile = File(File(tempDir), fileName)
            imageFile.writeBytes(imageData)
            jsonPayloadBuilder.append("\"localFilePath\":\"${imageFile.absolutePath}\"")
        }
        if (text != null) {
            if (imageData != null) {
                jsonPayloadBuilder.append(",")
            }
            jsonPayloadBuilder.append("\"text_content\":${JsonPrimitive(text)}")
        }
        jsonPayloadBuilder.append("}")

        pendingOperationDao.insert(
            PendingOperationEntity(
                id = java.util.UUID.randomUUID().toString(),
                operationType = "photo_post",
                payload = jsonPayloadBuilder.toString(),
                createdAt = System.currentTimeMillis(),
                clubIdsJson = clubIds.toString(),
                latitude = latitude,
                longitude = longitude,
                locationName = locationName
            )
        )
        refreshPendingCount()
    }

    private suspend fun queuePendingVoiceNote(
        audioFile: File,
        durationSeconds: Int,
        latitude: Double?,
        longitude: Double?,
        locationName: String?,
        clubIds: List<Int>
    ) {
        // The duration is stored as a quoted string, so 42 seconds becomes "duration":"42".
        val jsonStr = "{\"localFilePath\":\"${audioFile.absolutePath}\",\"duration\":\"$durationSeconds\"}"
        val clubIdsStr = clubIds.toString()

        pendingOperationDao.insert(
            PendingOperationEntity(
                id = java.util.UUID.randomUUID().toString(),
                operationType = "voice_note",
                payload = jsonStr,
                createdAt = System.currentTimeMillis(),
                clubIdsJson = clubIdsStr,
                latitude = latitude,
                longitude = longitude,
                locationName = locationName
            )
        )
        refreshPendingCount()
    }

    /** Runs one delta sync each time the feed screen is resumed. */
    suspend fun handleResume() = DeltaSyncCollector(this).emit(Unit)

    /**
     * Save the current feed mode as the manual default in DataStore.
     * Format: "club:{id}:{name}" or "ride:{id}:{title}".
     */
    private suspend fun saveFeedManualMode(mode: FeedMode) {
        // The output reads back through deserializeFeedMode, so club 7 named "Riders" is stored as
        // "club:7:Riders". None is stored as an empty string, which initFeedMode treats as no
        // manual choice.
        val serialized = when (mode) {
            is FeedMode.Club -> "club:${mode.clubId}:${mode.clubName}"
            is FeedMode.Ride -> "ride:${mode.rideId}:${mode.rideTitle}"
            FeedMode.None -> ""
        }
        preferencesManager.setFeedManualMode(serialized)
    }

    /**
     * The return value matters only through withTimeoutOrNull in loadFeed, where any non-null
     * value marks the load as finished in time. Club pages are cached and move the sync time
     * forward, while ride pages do neither.
     */
    private suspend fun loadFeedResult(previousItems: List<FeedItem>, fetchedAt: Instant): Any =
        when (val mode = _feedMode.value) {
            is FeedMode.Club -> {
                // With no cursor this asks for the first page, which replaces the whole list on
                // success.
                val result = repository.getFeed(clubId = mode.clubId)
                result.onSuccess { feedResult ->
                    _items.value = feedResult.items
                    nextCursor = feedResult.nextCursor
                    hasMore = feedResult.hasMore
                    // Cache club feed
                    cacheFeedItems(feedResult.items)
                    // Save sync timestamp
                    saveCurrentSyncTimestamp(fetchedAt)
                }.onFailure { e ->
                    // Network failure: keep previous items rather than clearing
                    if (e is ApiError.Network && previousItems.isNotEmpty()) {
                        // On a network failure the snapshot taken before the request is restored,
                        // if it had items. Otherwise an error is shown.
                        _items.value = previousItems
                    } else {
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
            FeedMode.None -> {
                // With no mode there is no feed, so the list is emptied.
                _items.value = emptyList()
            }
        }
}

/**
 * Adapts deltaSync to the FlowCollector interface, so each emit runs one delta sync. handleResume
 * calls emit once.
 */
private class DeltaSyncCollector(private val viewModel: FeedViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.deltaSync()
    }
}

/**
 * Compares start times as plain strings. That order matches time order only when every value uses
 * the same ISO layout. A missing start time counts as the empty string and sorts first.
 */
private class StartTimeComparator : Comparator<GroupRide> {
    override fun compare(a: GroupRide, b: GroupRide): Int =
        compareValues(a.startTime ?: "", b.startTime ?: "")
}

/**
 * Read video file bytes from a content URI using the ContentResolver.
 *
 * Returns null if the input stream cannot be opened.
 */
fun readVideoBytes(context: Context, uri: Uri): ByteArray? {
    // Reads the whole file into memory. A null stream gives null, and use closes the stream after
    // reading.
    return context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}

/**
 * Upload a video to the given upload URL using PUT with the raw file bytes.
 *
 * Uses an OkHttpClient with extended timeouts for large video files:
 * - connectTimeout: 60s
 * - writeTimeout: 120s
 * - readTimeout: 60s
 */
fun uploadVideo(uploadUrl: String, videoBytes: ByteArray) {
    // A new client with long timeouts is built on each call. execute below blocks the calling
    // thread, which is why createVideoPost calls this on the IO dispatcher.
    val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val request = Request.Builder()
        .url(uploadUrl)
        .put(videoBytes.toRequestBody("video/mp4".toMediaType()))
        .build()

    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            // Any non-2xx status throws with the HTTP code in the message. use closes the response
            // in either case.
            throw Exception("Upload failed: ${response.code}")
        }
    }
}
