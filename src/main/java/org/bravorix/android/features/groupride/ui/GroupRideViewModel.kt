package org.bravorix.android.features.groupride.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import org.bravorix.android.core.database.dao.GroupRideDao
import org.bravorix.android.core.database.dao.PendingOperationDao
import org.bravorix.android.core.database.entity.CachedGroupRideEntity
import org.bravorix.android.core.database.entity.PendingOperationEntity
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.sync.ConnectivityObserver
import org.bravorix.android.features.groupride.data.GroupRideRepository
import org.bravorix.android.features.groupride.data.model.GroupRide
import java.util.UUID

/**
 * Holds the ride list for one scope with cursor paging. A Room cache backs offline display, and
 * RSVPs made offline go to the pending-operation queue.
 */
@HiltViewModel
class GroupRideViewModel @Inject constructor(
    private val repository: GroupRideRepository,
    private val groupRideDao: GroupRideDao,
    private val connectivityObserver: ConnectivityObserver,
    private val pendingOperationDao: PendingOperationDao
) : ViewModel() {

    private val _rides = MutableStateFlow<List<GroupRide>>(emptyList())
    val rides: StateFlow<List<GroupRide>> = _rides.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _selectedScope = MutableStateFlow("upcoming")
    val selectedScope: StateFlow<String> = _selectedScope.asStateFlow()

    private var nextCursor: String? = null
    private var hasMore: Boolean = false

    private val jsonParser = Json { ignoreUnknownKeys = true }

    init {
        // Auto-refresh on reconnect
        viewModelScope.launch {
            // Every reconnect runs a full reset load in the current scope.
            connectivityObserver.reconnectEvent.collect {
                loadRides()
            }
        }
    }

    /**
     * Changing scope always starts a reset load from the first page.
     */
    fun setScope(scope: String) {
        _selectedScope.value = scope
        loadRides()
    }

    fun loadRides(reset: Boolean = true) {
        viewModelScope.launch {
            // Snapshot taken before the cache load, so the network-failure branch can restore what
            // was on screen when this load started.
            val previousRides = _rides.value
            if (reset) {
                nextCursor = null
                hasMore = false
            }
            _isLoading.value = true
            _error.value = null

            // Load from cache first if empty and reset
            if (reset && _rides.value.isEmpty()) {
                val cached = loadCachedRides()
                if (cached.isNotEmpty()) {
                    _rides.value = cached
                }
            }

            // If offline, use cached data only
            if (!connectivityObserver.currentlyConnected()) {
                // Keep stale data visible and don't show error for offline state.
                if (_rides.value.isNotEmpty()) {
                    // Offline with rides already shown: stop here with no error and leave the
                    // stale list visible.
                    _isLoading.value = false
                    return@launch
                }
                // Offline with nothing shown: fall back to the cache. This may still be empty, and
                // no error is set.
                _rides.value = loadCachedRides()
                _isLoading.value = false
                return@launch
            }

            val loadScope = _selectedScope.value
            val result = repository.getGroupRides(
                scope = loadScope,
                cursor = if (reset) null else nextCursor
            )
            // The scope changed while this load ran: the newer load owns the list, cursor and
            // loading flag, so this answer is dropped.
            if (loadScope != _selectedScope.value) return@launch

            result.onSuccess { pagedList ->
                _rides.value = if (reset) {
                    pagedList.rides
                } else {
                    // Appends in arrival order. A paging call never touches the cache.
                    _rides.value + pagedList.rides
                }
                nextCursor = pagedList.nextCursor
                hasMore = pagedList.hasMore

                // Cache the fresh data (replace old cache with server data)
                if (reset) {
                    // Only a reset load replaces the cache, so the cache holds the first page of
                    // the last successful scope and never appended pages. An empty first page
                    // clears it.
                    cacheRides(pagedList.rides)
                }
            }.onFailure { e ->
                // Network failure: prefer stale in-memory data over error state.
                if (e is ApiError.Network && (_rides.value.isNotEmpty() || previousRides.isNotEmpty())) {
                    // A failed reset can leave the list empty; the snapshot from before the load
                    // is put back so a network drop never blanks a list that had rides.
                    if (_rides.value.isEmpty()) {
                        _rides.value = previousRides
                    }
                    // No visible error banner for background network drops.
                    return@onFailure
                }
                // A non-ApiError falls back to its own message, which may be null.
                _error.value = (e as? ApiError)?.displayMessage ?: e.message
            }

            _isLoading.value = false
        }
    }

    fun loadMore() {
        // Skips paging while any load is running, and also when the last page reported no more
        // results.
        if (hasMore && !_isLoading.value) {
            loadRides(reset = false)
        }
    }

    /**
     * Applied to every ride with the same id before any network call, so the UI updates even
     * offline.
     */
    fun rsvp(ride: GroupRide, status: String) {
        // Optimistic update: immediately update local state
        _rides.value = _rides.value.map {
            if (it.id == ride.id) it.copy(userStatus = status) else it
        }

        viewModelScope.launch {
            // If offline, enqueue the operation for later sync
            if (!connectivityObserver.currentlyConnected()) {
                queuePendingRsvp(ride.id, status)
                return@launch
            }

            // Online: try API, queue on network failure
            val result = repository.rsvpGroupRide(ride.id, status)
            result.onSuccess { updatedRide ->
                _rides.value = _rides.value.map {
                    // The server's copy replaces the optimistic one.
                    if (it.id == updatedRide.id) updatedRide else it
                }
            }.onFailure { e ->
                if (e is ApiError.Network) {
                    // Network error: queue for later
                    queuePendingRsvp(ride.id, status)
                } else {
                    // Other error: revert optimistic update
                    _rides.value = _rides.value.map {
                        // Restores the ride as it was passed in, which is its state before the
                        // optimistic change, including the earlier userStatus.
                        if (it.id == ride.id) ride else it
                    }
                    _error.value = (e as? ApiError)?.displayMessage ?: e.message
                }
            }
        }
    }

    private suspend fun queuePendingRsvp(rideId: Int, status: String) {
        // One UUID serves as both the pending row id and the idempotency_key in the payload.
        val operationId = UUID.randomUUID().toString()
        val payloadJson = """{"ride_id":$rideId,"status":"$status","idempotency_key":"$operationId"}"""
        val pendingOp = PendingOperationEntity(
            id = operationId,
            operationType = "rsvp",
            payload = payloadJson,
            createdAt = System.currentTimeMillis()
        )
        pendingOperationDao.insert(pendingOp)
        connectivityObserver.enqueueSync()
    }

    fun cancelRide(ride: GroupRide) {
        viewModelScope.launch {
            val result = repository.cancelGroupRide(ride.id)
            result.onSuccess { updatedRide ->
                _rides.value = _rides.value.map {
                    if (it.id == updatedRide.id) updatedRide else it
                }
            }.onFailure { e ->
                _error.value = (e as? ApiError)?.displayMessage ?: e.message
            }
        }
    }

    // --- Local cache helpers ---

    private suspend fun loadCachedRides(): List<GroupRide> {
        return try {
            val cached = groupRideDao.getAllRides()
            // Rows that fail to parse or are not JSON objects are dropped one by one, so a single
            // bad row does not discard the whole cache.
            cached.mapNotNull { entity ->
                try {
                    val jsonElement = jsonParser.parseToJsonElement(entity.jsonData)
                    (jsonElement as? JsonObject)?.let { GroupRide.fromJson(it) }
                } catch (_: Exception) {
                    null
                }
            }
        } catch (_: Exception) {
            // A failing DAO read is treated as an empty cache.
            emptyList()
        }
    }

    private suspend fun cacheRides(rides: List<GroupRide>) {
        try {
            // Replace the whole cache: clear old entries, then insert the given rides.
            val entities = rides.map { ride ->
                CachedGroupRideEntity(
                    rideId = ride.id,
                    jsonData = serializeGroupRide(ride)
                )
            }
            // Cleared before inserting, so if insertAll throws, the cache is left empty rather
            // than holding a mix of old and new rows.
            groupRideDao.clearAll()
            try {
                groupRideDao.insertAll(entities)
            } catch (_: Exception) {
                // Best-effort cache. Ignore persistence failures to keep UI healthy.
            }
        } catch (_: Exception) {
            // Best-effort cache. Ignore failures.
        }
    }

    private fun serializeGroupRide(ride: GroupRide): String {
        // loadCachedRides parses this string with GroupRide.fromJson, so these keys must stay in
        // step with what that reads.
        return buildJsonObject {
            put("id", JsonPrimitive(ride.id))
            put("organizer_id", JsonPrimitive(ride.organizerId))
            put("organizer_name", JsonPrimitive(ride.organizerName))
            put("organizer_picture", JsonPrimitive(ride.organizerPicture))
            put("title", JsonPrimitive(ride.title))
            put("description", JsonPrimitive(ride.description))
            put("ride_date", JsonPrimitive(ride.rideDate))
            put("start_time", JsonPrimitive(ride.startTime))
            put("end_time", JsonPrimitive(ride.endTime))
            put("start_location_name", JsonPrimitive(ride.startLocationName))
            put("start_location_lat", JsonPrimitive(ride.startLocationLat))
            put("start_location_lng", JsonPrimitive(ride.startLocationLng))
            put("ride_type", JsonPrimitive(ride.rideType))
            put("group_pace", JsonPrimitive(ride.groupPace))
            put("status", JsonPrimitive(ride.status))
            put("participant_count", JsonPrimitive(ride.participantCount))
            put("participants", buildJsonArray {
                ride.participants.forEach { p ->
                    add(buildJsonObject {
                        put("user_id", JsonPrimitive(p.userId))
                        put("username", JsonPrimitive(p.username))
                        put("first_name", JsonPrimitive(p.firstName))
                        put("last_name", JsonPrimitive(p.lastName))
                        put("profile_picture", JsonPrimitive(p.profilePicture))
                        put("status", JsonPrimitive(p.status))
                        put("invited_at", JsonPrimitive(p.invitedAt))
                        put("responded_at", JsonPrimitive(p.respondedAt))
                        put("personal_start", JsonPrimitive(p.personalStart))
                        put("personal_end", JsonPrimitive(p.personalEnd))
                    })
                }
            })
            put("club_id", JsonPrimitive(ride.clubId))
            put("user_status", JsonPrimitive(ride.userStatus))
            put("created_at", JsonPrimitive(ride.createdAt))
            put("updated_at", JsonPrimitive(ride.updatedAt))
            put("route_source", JsonPrimitive(ride.routeSource))
            put("strava_route_url", JsonPrimitive(ride.stravaRouteUrl))
            put("route_distance", JsonPrimitive(ride.routeDistance))
            put("route_elevation_gain", JsonPrimitive(ride.routeElevationGain))
            put("route_polyline", JsonPrimitive(ride.routePolyline))
            put("gpx_available", JsonPrimitive(ride.gpxAvailable))
            put("can_download_gpx", JsonPrimitive(ride.canDownloadGpx))
            put("end_location_name", JsonPrimitive(ride.endLocationName))
            put("end_location_lat", JsonPrimitive(ride.endLocationLat))
            put("end_location_lng", JsonPrimitive(ride.endLocationLng))
            put("fit_file_url", JsonPrimitive(ride.fitFileUrl))
            put("club_name", JsonPrimitive(ride.clubName))
            put("club_short_name", JsonPrimitive(ride.clubShortName))
            put("can_switch", JsonPrimitive(ride.hasOverlappingRides))
        }.toString()
    }
}
