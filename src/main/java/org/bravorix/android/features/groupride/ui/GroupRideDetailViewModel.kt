/*
 * Backs a group ride detail screen. It keeps the ride, its feed, club members, a pending schedule
 * conflict, a slideshow and several loading flags in StateFlows for the UI to collect. Almost
 * every action launches a coroutine on viewModelScope, calls the repository for the ride id taken
 * from saved state, and on success replaces the ride with the one the server returns. The ride is
 * cached in the local database as a JSON string, and that cache is read before the network. RSVPs
 * made while offline, or that fail with a network error, are stored as pending operations and
 * handed to the connectivity observer to sync later.
 */
package org.bravorix.android.features.groupride.ui

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.bravorix.android.core.database.dao.GroupRideDao
import org.bravorix.android.core.database.dao.PendingOperationDao
import org.bravorix.android.core.database.entity.CachedGroupRideEntity
import org.bravorix.android.core.database.entity.PendingOperationEntity
import org.bravorix.android.core.health.HealthConnectRepository
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.core.sync.ConnectivityObserver
import org.bravorix.android.features.groupride.data.GroupRideRepository
import org.bravorix.android.features.groupride.data.RsvpResult
import org.bravorix.android.features.groupride.data.model.GroupRide
import org.bravorix.android.features.groupride.data.model.GroupRideFeedPost
import org.bravorix.android.features.groupride.data.model.RideSlideshow

@HiltViewModel
class GroupRideDetailViewModel @Inject constructor(
    private val repository: GroupRideRepository,
    private val tokenManager: TokenManager,
    private val groupRideDao: GroupRideDao,
    private val connectivityObserver: ConnectivityObserver,
    private val healthConnectRepository: HealthConnectRepository,
    private val pendingOperationDao: PendingOperationDao,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * Ignores unknown keys when cached JSON is parsed back into a JsonObject in loadCachedRide.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Falls back to 0 when the navigation argument is absent. Every repository and cache call in
     * this class uses this id.
     */
    private val rideId: Int = savedStateHandle["rideId"] ?: 0

    private val _ride = MutableStateFlow<GroupRide?>(null)
    val ride: StateFlow<GroupRide?> = _ride.asStateFlow()

    private val _feedPosts = MutableStateFlow<List<GroupRideFeedPost>>(emptyList())
    val feedPosts: StateFlow<List<GroupRideFeedPost>> = _feedPosts.asStateFlow()

    /**
     * Starts true so the screen shows a loading state before the coroutine launched from init has
     * run.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _messageText = MutableStateFlow("")
    val messageText: StateFlow<String> = _messageText.asStateFlow()

    private val _clubMembers = MutableStateFlow<List<GroupRideRepository.ClubMember>>(emptyList())
    val clubMembers: StateFlow<List<GroupRideRepository.ClubMember>> = _clubMembers.asStateFlow()

    private val _isLoadingMembers = MutableStateFlow(false)
    val isLoadingMembers: StateFlow<Boolean> = _isLoadingMembers.asStateFlow()

    /**
     * Set only by requestAccept when the server reports an overlapping ride. Cleared by
     * forceAccept or dismissConflict.
     */
    private val _pendingConflict = MutableStateFlow<ConflictInfo?>(null)
    val pendingConflict: StateFlow<ConflictInfo?> = _pendingConflict.asStateFlow()

    private val _isUploadingPhoto = MutableStateFlow(false)
    val isUploadingPhoto: StateFlow<Boolean> = _isUploadingPhoto.asStateFlow()

    private val _slideshow = MutableStateFlow<RideSlideshow?>(null)
    val slideshow: StateFlow<RideSlideshow?> = _slideshow.asStateFlow()

    private val _isSlideshowLoading = MutableStateFlow(false)
    val isSlideshowLoading: StateFlow<Boolean> = _isSlideshowLoading.asStateFlow()

    /**
     * Works as a one-shot message. StateFlow drops a value equal to the current one, so the UI
     * must call clearSnackbar after it shows a message. Otherwise a second identical message such
     * as the offline RSVP notice would not be emitted again.
     */
    private val _snackbarEvent = MutableStateFlow<String?>(null)
    val snackbarEvent: StateFlow<String?> = _snackbarEvent.asStateFlow()
    fun clearSnackbar() { _snackbarEvent.value = null }

    private val _isSendingEmailInvite = MutableStateFlow(false)
    val isSendingEmailInvite: StateFlow<Boolean> = _isSendingEmailInvite.asStateFlow()

    private val _isRouteLoading = MutableStateFlow(false)
    val isRouteLoading: StateFlow<Boolean> = _isRouteLoading.asStateFlow()

    /**
     * Paging state for loadFeed. A reset load overwrites it from the first page, and each appended
     * page advances it.
     */
    private var feedNextCursor: String? = null
    private var feedHasMore: Boolean = false

    init {
        loadRide()
    }

    /**
     * Read from the token manager on every access rather than captured once.
     */
    val currentUserId: Int get() = tokenManager.userId

    fun loadRide() {
        viewModelScope.launch {
            _isLoading.value = true
            // Load from cache first
            if (_ride.value == null) {
                // Only fills from cache when nothing is shown yet. A later reload therefore never
                // replaces a ride already fetched from the server with the older cached copy.
                loadCachedRide()?.let { _ride.value = it }
            }
            // When offline, the cached ride, if any, is all the screen gets, and no error is
            // raised.
            if (!connectivityObserver.currentlyConnected()) {
                _isLoading.value = false
                return@launch
            }
            val result = repository.getGroupRide(rideId)
            result.onSuccess {
                _ride.value = it
                cacheRide(it)
            }
            result.onFailure {
                // A network failure is silent when a ride is already on screen, for example from
                // cache. It is reported only when there is nothing to show. Any other error is
                // always reported.
                if (_ride.value == null || it !is ApiError.Network) {
                    _error.value = (it as? ApiError)?.displayMessage ?: it.message
                }
            }
            _isLoading.value = false
        }
    }

    /**
     * A reset loads the first page and replaces the list. reset = false appends the next page
     * using the stored cursor. Failures leave the list and cursor unchanged.
     */
    fun loadFeed(reset: Boolean = true) {
        // Past the last page there is nothing to append: a null cursor would fetch the first again.
        if (!reset && !feedHasMore) return
        viewModelScope.launch {
            val cursor = if (reset) null else feedNextCursor
            repository.getFeed(rideId, cursor).onSuccess { page ->
                _feedPosts.value = if (reset) page.posts else _feedPosts.value + page.posts
                feedNextCursor = page.nextCursor
                feedHasMore = page.hasMore
            }
        }
    }

    fun setMessageText(text: String) {
        _messageText.value = text
    }

    fun sendMessage() {
        val text = _messageText.value.trim()
        if (text.isBlank()) return
        // The input is cleared before the request is sent. On success the feed is reloaded from
        // the first page so the new message appears.
        _messageText.value = ""
        viewModelScope.launch {
            val result = repository.postFeedMessage(rideId, text)
            if (result.isSuccess) loadFeed()
        }
    }

    /**
     * Does nothing when no ride is loaded yet. The new status is shown at once.
     */
    fun rsvp(status: String) {
        // Optimistic update
        val prevRide = _ride.value ?: return
        _ride.value = prevRide.copy(userStatus = status)
        viewModelScope.launch {
            // Offline, the optimistic status is kept and the RSVP is queued instead of sent.
            if (!connectivityObserver.currentlyConnected()) {
                queuePendingRsvp(rideId, status)
                _snackbarEvent.value = "RSVP will sync when online"
                return@launch
            }
            val result = repository.rsvpGroupRide(rideId, status)
            result.onSuccess { _ride.value = it }
            result.onFailure {
                // A network failure keeps the optimistic status and queues the RSVP. Any other
                // failure rolls back to the ride as it was before the call and shows the error.
                if (it is ApiError.Network) {
                    queuePendingRsvp(rideId, status)
                    _snackbarEvent.value = "RSVP will sync when online"
                } else {
                    _ride.value = prevRide
                    _error.value = (it as? ApiError)?.displayMessage ?: it.message
                }
            }
        }
    }

    /**
     * The random UUID serves both as the row id of the pending operation and as the idempotency
     * key in its payload.
     */
    private suspend fun queuePendingRsvp(rideId: Int, status: String) {
        val opId = UUID.randomUUID().toString()
        val payload = """{"ride_id":$rideId,"status":"$status","idempotency_key":"$opId"}"""
        pendingOperationDao.insert(
            PendingOperationEntity(
                id = opId,
                operationType = "rsvp",
                payload = payload,
                createdAt = System.currentTimeMillis(),
            )
        )
        // Called after the insert, so the sync that it triggers can see the new row.
        connectivityObserver.enqueueSync()
    }

    /**
     * Unlike rsvp, the online path makes no optimistic change. The status changes only when the
     * server returns the updated ride, or when the RSVP ends up queued.
     */
    fun requestAccept() {
        viewModelScope.launch {
            if (!connectivityObserver.currentlyConnected()) {
                val prevRide = _ride.value ?: return@launch
                _ride.value = prevRide.copy(userStatus = "accepted")
                queuePendingRsvp(rideId, "accepted")
                _snackbarEvent.value = "RSVP will sync when online"
                return@launch
            }
            val result = repository.rsvpGroupRideResult(rideId, "accepted")
            when (result) {
                is RsvpResult.Success -> {
                    _ride.value = result.ride
                }
                is RsvpResult.OrganizerConflict -> {
                    _pendingConflict.value = ConflictInfo(
                        conflictType = "organizer",
                        rideName = result.rideName,
                        startTime = result.startTime,
                        endTime = result.endTime,
                    )
                }
                is RsvpResult.ParticipantConflict -> {
                    _pendingConflict.value = ConflictInfo(
                        conflictType = "participant",
                        rideName = result.rideName,
                        startTime = result.startTime,
                        endTime = result.endTime,
                    )
                }
                is RsvpResult.Error -> {
                    // Network failures are recognised only by the word "Network" or "network" in
                    // the error message. In that case the accept is applied optimistically and
                    // queued, as in the offline branch.
                    if (result.message.contains("Network") || result.message.contains("network")) {
                        val prevRide = _ride.value ?: return@launch
                        _ride.value = prevRide.copy(userStatus = "accepted")
                        queuePendingRsvp(rideId, "accepted")
                        _snackbarEvent.value = "RSVP will sync when online"
                    } else {
                        _error.value = result.message
                    }
                }
            }
        }
    }

    /**
     * Clears the conflict before sending, so the dialog closes whatever the outcome. Any result
     * other than Success, including a further conflict, shows one fixed message.
     */
    fun forceAccept() {
        _pendingConflict.value = null
        viewModelScope.launch {
            val result = repository.rsvpGroupRideResult(rideId, "accepted", force = true)
            if (result is RsvpResult.Success) {
                _ride.value = result.ride
            } else {
                _error.value = "Force accept failed"
            }
        }
    }

    fun dismissConflict() {
        _pendingConflict.value = null
    }

    /**
     * Failures are ignored here and below in cancelRide and restoreRide. The ride shown stays as
     * it was.
     */
    fun startRide() {
        viewModelScope.launch {
            val result = repository.startGroupRide(rideId)
            result.onSuccess { _ride.value = it }
        }
    }

    fun endRide() {
        viewModelScope.launch {
            val result = repository.endGroupRide(rideId)
            result.onSuccess {
                _ride.value = it
                // Only a successful end writes a workout. The write runs in its own coroutine, so
                // the ride is updated without waiting for it.
                writeWorkoutToHealthConnect(it)
            }
        }
    }

    /**
     * Exits quietly when Health Connect is unavailable or not permitted, or when the ride has no
     * parsable start time. Every exception is logged and swallowed, so a failed write never
     * reaches the UI state.
     */
    private fun writeWorkoutToHealthConnect(ride: GroupRide) {
        viewModelScope.launch {
            try {
                if (!healthConnectRepository.isAvailable()) return@launch
                if (!healthConnectRepository.hasPermissions()) return@launch
                val startTimeStr = ride.startTime ?: return@launch
                val start = parseInstant(startTimeStr) ?: return@launch
                // A missing or unparsable end time falls back to the current moment.
                val end = ride.endTime?.let { parseInstant(it) } ?: Instant.now()
                val title = ride.title.ifEmpty { "Alps Epic Group Ride" }
                healthConnectRepository.writeWorkoutToHealthConnect(
                    startTime = start,
                    endTime = end,
                    distanceMeters = ride.routeDistance,
                    calories = null,
                    title = title,
                )
            } catch (e: Exception) {
                Log.w("GroupRide", "Health Connect write failed: ${e.message}")
            }
        }
    }

    /**
     * Tries a zoned ISO date-time first, then Instant.parse. It returns null when both fail rather
     * than throwing.
     */
    private fun parseInstant(isoString: String): Instant? {
        return try {
            ZonedDateTime.parse(isoString, DateTimeFormatter.ISO_DATE_TIME).toInstant()
        } catch (_: Exception) {
            try {
                Instant.parse(isoString)
            } catch (_: Exception) {
                null
            }
        }
    }

    fun cancelRide() {
        viewModelScope.launch {
            val result = repository.cancelGroupRide(rideId)
            result.onSuccess { _ride.value = it }
        }
    }

    fun restoreRide() {
        viewModelScope.launch {
            val result = repository.restoreGroupRide(rideId)
            result.onSuccess { _ride.value = it }
        }
    }

    /**
     * On failure the member list keeps its previous contents. The loading flag is reset either
     * way.
     */
    fun loadClubMembers() {
        viewModelScope.launch {
            _isLoadingMembers.value = true
            val result = repository.getClubMembers()
            result.onSuccess { _clubMembers.value = it }
            _isLoadingMembers.value = false
        }
    }

    fun sendEmailInvite(emails: List<String>) {
        // An empty list returns before any loading flag is set.
        if (emails.isEmpty()) return
        viewModelScope.launch {
            _isSendingEmailInvite.value = true
            val result = repository.inviteByEmail(rideId, emails)
            result.onSuccess { summary ->
                val parts = buildList {
                    if (summary.sent.isNotEmpty()) add("Sent: ${summary.sent.size}")
                    if (summary.failed.isNotEmpty()) add("Failed: ${summary.failed.joinToString()}")
                }
                _snackbarEvent.value = parts.joinToString(" | ").ifEmpty { "Invites sent" }
            }
            result.onFailure {
                // Falls back from the API display message, to the exception message, to fixed
                // text, so the snackbar always has text.
                _snackbarEvent.value = (it as? ApiError)?.displayMessage ?: it.message ?: "Email invite failed"
            }
            _isSendingEmailInvite.value = false
        }
    }

    /**
     * On success, the ride the server returns replaces the current one, with its updated
     * participants.
     */
    fun inviteMembers(userIds: List<Int>) {
        viewModelScope.launch {
            val result = repository.inviteMembers(rideId, userIds)
            result.onSuccess { _ride.value = it }
            result.onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
        }
    }

    /**
     * All the route setters and deleteRoute share the same pattern. They raise isRouteLoading,
     * replace the ride on success, report the error on failure, and then lower the flag whichever
     * way the call went.
     */
    fun setRouteStrava(stravaUrl: String) {
        viewModelScope.launch {
            _isRouteLoading.value = true
            val result = repository.setRouteStrava(rideId, stravaUrl)
            result.onSuccess { _ride.value = it }
            result.onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
            _isRouteLoading.value = false
        }
    }

    fun setRouteGpx(gpxData: ByteArray, filename: String) {
        viewModelScope.launch {
            _isRouteLoading.value = true
            val result = repository.setRouteGpx(rideId, gpxData, filename)
            result.onSuccess { _ride.value = it }
            result.onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
            _isRouteLoading.value = false
        }
    }

    fun setRouteFit(fitData: ByteArray, filename: String) {
        viewModelScope.launch {
            _isRouteLoading.value = true
            val result = repository.setRouteFit(rideId, fitData, filename)
            result.onSuccess { _ride.value = it }
            result.onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
            _isRouteLoading.value = false
        }
    }

    fun setRouteManual(distanceKm: Double, elevationM: Double?) {
        viewModelScope.launch {
            _isRouteLoading.value = true
            val result = repository.setRouteManual(rideId, distanceKm, elevationM)
            result.onSuccess { _ride.value = it }
            result.onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
            _isRouteLoading.value = false
        }
    }

    fun deleteRoute() {
        viewModelScope.launch {
            _isRouteLoading.value = true
            val result = repository.deleteRoute(rideId)
            result.onSuccess { _ride.value = it }
            result.onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
            _isRouteLoading.value = false
        }
    }

    /**
     * The two times are passed through as given, with no parsing or checking here.
     */
    fun updatePersonalTime(personalStart: String, personalEnd: String) {
        viewModelScope.launch {
            val result = repository.updatePersonalTime(rideId, personalStart, personalEnd)
            result.onSuccess { _ride.value = it }
            result.onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
        }
    }

    fun extendRide(hours: Int) {
        viewModelScope.launch {
            val result = repository.extendRide(rideId, hours)
            result.onSuccess { _ride.value = it }
            result.onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
        }
    }

    fun switchToRide() {
        viewModelScope.launch {
            val result = repository.switchToRide(rideId)
            result.onSuccess { _ride.value = it }
            result.onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
        }
    }

    fun uploadRidePhoto(imageData: ByteArray, caption: String? = null) {
        viewModelScope.launch {
            _isUploadingPhoto.value = true
            val result = repository.uploadRidePhoto(rideId, imageData, caption)
            result.onSuccess {
                loadFeed() // Refresh feed to show new photo
            }
            // Non-API failures show fixed text instead of the exception message.
            result.onFailure { _error.value = (it as? ApiError)?.displayMessage ?: "Photo upload failed" }
            _isUploadingPhoto.value = false
        }
    }

    fun loadSlideshow() {
        viewModelScope.launch {
            _isSlideshowLoading.value = true
            val result = repository.getSlideshow(rideId)
            // The slideshow stays set until dismissSlideshow clears it. A failed load keeps
            // whatever was shown before.
            result.onSuccess { _slideshow.value = it }
            result.onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
            _isSlideshowLoading.value = false
        }
    }

    fun dismissSlideshow() {
        _slideshow.value = null
    }

    // --- Caching ---

    private suspend fun loadCachedRide(): GroupRide? {
        // Returns null when there is no row, when the stored text is not a JSON object, or when
        // reading or parsing throws. loadRide treats all of these as an empty cache.
        return try {
            val entity = groupRideDao.getRideById(rideId)
            entity?.let {
                val jsonElement = json.parseToJsonElement(it.jsonData) as? JsonObject
                jsonElement?.let { obj -> GroupRide.fromJson(obj) }
            }
        } catch (_: Exception) { null }
    }

    /**
     * Write failures are swallowed, so a successful network load is never turned into an error by
     * the cache.
     */
    private suspend fun cacheRide(ride: GroupRide) {
        try {
            groupRideDao.insertAll(listOf(
                CachedGroupRideEntity(
                    rideId = ride.id,
                    jsonData = serializeGroupRide(ride),
                )
            ))
        } catch (_: Exception) { }
    }

    /**
     * Writes the ride as a snake_case JSON object that loadCachedRide passes to
     * GroupRide.fromJson. A field added to GroupRide is not cached unless it is also added here.
     */
    private fun serializeGroupRide(ride: GroupRide): String {
        val obj = buildJsonObject {
            put("id", ride.id)
            put("organizer_id", ride.organizerId)
            put("organizer_name", ride.organizerName)
            put("organizer_picture", ride.organizerPicture)
            put("title", ride.title)
            put("description", ride.description)
            put("ride_date", ride.rideDate)
            put("start_time", ride.startTime)
            put("end_time", ride.endTime)
            put("start_location_name", ride.startLocationName)
            put("start_location_lat", ride.startLocationLat)
            put("start_location_lng", ride.startLocationLng)
            put("ride_type", ride.rideType)
            put("group_pace", ride.groupPace)
            put("status", ride.status)
            put("participant_count", ride.participantCount)
            // Participants are nested as an array of objects, one per participant, in list order.
            putJsonArray("participants") {
                ride.participants.forEach { p ->
                    addJsonObject {
                        put("user_id", p.userId)
                        put("username", p.username)
                        put("first_name", p.firstName)
                        put("last_name", p.lastName)
                        put("profile_picture", p.profilePicture)
                        put("status", p.status)
                        put("invited_at", p.invitedAt)
                        put("responded_at", p.respondedAt)
                        put("personal_start", p.personalStart)
                        put("personal_end", p.personalEnd)
                    }
                }
            }
            put("club_id", ride.clubId)
            put("user_status", ride.userStatus)
            put("created_at", ride.createdAt)
            put("updated_at", ride.updatedAt)
            put("route_source", ride.routeSource)
            put("strava_route_url", ride.stravaRouteUrl)
            put("route_distance", ride.routeDistance)
            put("route_elevation_gain", ride.routeElevationGain)
            put("route_polyline", ride.routePolyline)
            put("gpx_available", ride.gpxAvailable)
            put("can_download_gpx", ride.canDownloadGpx)
            put("end_location_name", ride.endLocationName)
            put("end_location_lat", ride.endLocationLat)
            put("end_location_lng", ride.endLocationLng)
            put("fit_file_url", ride.fitFileUrl)
            put("club_name", ride.clubName)
            put("club_short_name", ride.clubShortName)
            // The hasOverlappingRides property is stored under the key "can_switch".
            put("can_switch", ride.hasOverlappingRides)
        }
        return obj.toString()
    }
}
