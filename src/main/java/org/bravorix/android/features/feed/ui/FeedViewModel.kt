package org.bravorix.android.features.feed.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.bravorix.android.core.database.dao.FeedDao
import org.bravorix.android.core.database.dao.PendingOperationDao
import org.bravorix.android.core.datastore.PreferencesManager
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.core.sync.ConnectivityObserver
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.features.club.data.ClubRepository
import org.bravorix.android.features.feed.data.FeedRepository
import org.bravorix.android.features.feed.data.model.FeedComment
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.groupride.data.GroupRideRepository
import org.bravorix.android.features.groupride.data.model.GroupRide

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
     * With ignoreUnknownKeys, extra fields in the JSON don't fail decoding.
     */
    private val jsonParser = Json { ignoreUnknownKeys = true }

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

    private val _feedMode = MutableStateFlow<FeedMode>(FeedMode.None)
    val feedMode: StateFlow<FeedMode> = _feedMode.asStateFlow()

    private val _clubs = MutableStateFlow<List<Club>>(emptyList())
    val clubs: StateFlow<List<Club>> = _clubs.asStateFlow()

    private val _activeRides = MutableStateFlow<List<GroupRide>>(emptyList())
    val activeRides: StateFlow<List<GroupRide>> = _activeRides.asStateFlow()

    /**
     * A userId of -1 maps to null.
     */
    val currentUserId: Int? get() = tokenManager.userId.takeIf { it != -1 }

    private val _showFeedGreenDot = MutableStateFlow(false)
    val showFeedGreenDot: StateFlow<Boolean> = _showFeedGreenDot.asStateFlow()

    // One-shot snackbar message, cleared by snackbarConsumed().
    private val _snackbarEvent = MutableStateFlow<String?>(null)
    val snackbarEvent: StateFlow<String?> = _snackbarEvent.asStateFlow()
    fun snackbarConsumed() { _snackbarEvent.value = null }

    private val isConnected: Boolean get() = connectivityObserver.currentlyConnected()

    private var loadFeedJob: Job? = null
    private var nextCursor: String? = null
    private var hasMore = true

    init {
        viewModelScope.launch {
            // Purge cached feed items older than 30 days.
            try {
                // 30L keeps the product in Long: 30 days is 2,592,000,000 ms, which overflows Int.
                // A failed purge is swallowed so the club, ride and mode loading below still runs.
                feedDao.deleteOlderThan(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1_000)
            } catch (_: Exception) {
            }

            // These calls run in sequence in one coroutine, so initFeedMode starts only after
            // clubs and rides have been loaded.
            loadClubs()
            loadActiveRides()
            // Determine initial feed mode
            initFeedMode()
        }

        // Replay queued feed operations on every reconnect.
        viewModelScope.launch {
            connectivityObserver.reconnectEvent.collect {
                // runCatching keeps a failed drain from ending the collector, so later reconnects
                // still replay the queue.
                runCatching { repository.drainQueue(repository.likeScope, repository.commentScope) }
                    .onFailure { Log.w("FeedViewModel", "drainQueue failed: ${it.message}") }
                // Retry the feed mode setup if the first attempt left no clubs or no mode.
                if (_clubs.value.isEmpty() || _feedMode.value == FeedMode.None) {
                    // This repeats the mode setup that init ran.
                    initFeedMode()
                }
            }
        }
    }

    // Number of queued offline operations, shared while subscribed.
    private val pendingCount: StateFlow<Int> =
        pendingOperationDao
            .observePendingCount()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    private suspend fun loadClubs() {
        // On failure the previous club list is kept.
        clubRepository.getMyClubs().onSuccess { _clubs.value = it }
    }

    private suspend fun loadActiveRides() {
        // Accepted rides from both the upcoming and past lists that are inside their visibility window.
        val responses = buildList {
            // Each list is added only on success, so one failed request still leaves the other
            // list's rides.
            groupRideRepository.getGroupRides("upcoming").onSuccess { addAll(it.rides) }
            groupRideRepository.getGroupRides("past").onSuccess { addAll(it.rides) }
        }
        _activeRides.value = responses
            .filter { it.userStatus == "accepted" && isWithinVisibilityWindow(it) }
            .sortedBy {
                // Sorting runs before distinctBy, which keeps the first copy. A ride returned by
                // both lists therefore survives as its active copy over its scheduled copy. Ranks
                // are 0 for active, 1 for scheduled, 2 for the rest.
                when {
                    it.isActive -> 0
                    it.isScheduled -> 1
                    else -> 2
                }
            }
            .distinctBy { it.id }

        // Green dot: an active ride, or a scheduled ride inside its visibility window.
        _showFeedGreenDot.value = _activeRides.value.any { ride ->
            ride.isActive ||
                (ride.isScheduled && isWithinVisibilityWindow(ride))
        }
    }

}
