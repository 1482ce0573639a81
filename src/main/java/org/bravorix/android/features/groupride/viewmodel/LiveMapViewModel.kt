/*
 * Tracks a group ride on a live map: while polling is active it fetches every participant's latest
 * position about every ten seconds, publishes them as a list, and emits camera moves on request.
 * When the server reports the ride as completed or cancelled, or when enableSummaryMode is called,
 * it switches to summary mode. It then loads each rider's GPS track and joins it with names from
 * the group ride. The rideId and pollingJob fields are shared by all paths, so rideId must be set
 * before any fetch runs.
 */
package org.bravorix.android.features.groupride.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.core.network.ApiService

@HiltViewModel
class LiveMapViewModel @Inject constructor(
    private val apiService: ApiService
) : ViewModel() {

    companion object {
        /**
         * The delay starts only after a fetch finishes, so the real period is ten seconds plus the
         * request time.
         */
        private const val POLL_INTERVAL_MS = 10_000L
        /**
         * A fix recorded more than 60 seconds before the poll's time counts as stale; exactly 60
         * seconds is still fresh.
         */
        private const val STALE_THRESHOLD_SECONDS = 60L
        private const val TAG = "LiveMapViewModel"
    }

    /**
     * Holds -1 until startPolling or enableSummaryMode sets it; fetchLocations reads this field
     * rather than taking a parameter, so it always uses the most recently set ride.
     */
    private var rideId: Int = -1
    private var pollingJob: Job? = null

    private val _participants = MutableStateFlow<List<LiveParticipant>>(emptyList())
    val participants: StateFlow<List<LiveParticipant>> = _participants.asStateFlow()

    private val _showSummaryMap = MutableStateFlow(false)
    val showSummaryMap: StateFlow<Boolean> = _showSummaryMap.asStateFlow()

    private val _summaryTracks = MutableStateFlow<List<SummaryTrack>>(emptyList())
    val summaryTracks: StateFlow<List<SummaryTrack>> = _summaryTracks.asStateFlow()

    /**
     * With no replay, an update emitted while nothing collects is lost; the single buffer slot
     * lets tryEmit succeed without suspending, and it returns false when that slot is full.
     */
    private val _cameraTarget = MutableSharedFlow<CameraUpdate>(extraBufferCapacity = 1)
    val cameraTarget: SharedFlow<CameraUpdate> = _cameraTarget.asSharedFlow()

    fun startPolling(rideId: Int) {
        // A repeat call for the same ride while the loop is alive does nothing; a new ride id, or
        // a finished job, cancels the old loop and starts a fresh one.
        if (this.rideId == rideId && pollingJob?.isActive == true) return
        this.rideId = rideId
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // Fetches immediately and then waits, running until the job is cancelled.
            while (true) {
                fetchLocations()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    private suspend fun fetchLocations() {
        try {
            val response = apiService.getRideLocations(rideId)
            if (!response.isSuccessful) {
                Log.w(TAG, "Locations fetch failed: ${response.code()}")
                return
            }
            // A successful response with no body ends this pass and leaves the previous
            // participant list in place.
            val body = response.body() ?: return
            val rideStatus = body["ride_status"]?.jsonPrimitive?.contentOrNull
            // A missing participants key yields an empty list, which clears the markers.
            val participantsJson = body["participants"]?.jsonArray ?: JsonArray(emptyList())

            // One timestamp is taken per poll, so every participant's staleness is measured
            // against the same instant.
            val now = Instant.now()
            val parsed = participantsJson.mapNotNull { element ->
                parseParticipant(element.jsonObject, now)
            }
            _participants.value = parsed

            // Polling ends once the ride is completed or cancelled, and the view switches to
            // summary mode. The loop is stopped after the summary fetch, which runs in it.
            if (rideStatus == "completed" || rideStatus == "cancelled") {
                _showSummaryMap.value = true
                fetchSummaryTracks(rideId)
                // This cancels the job that is running this code; the cancellation takes effect at
                // the next suspension, the delay, so no further pass runs.
                stopPolling()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Locations fetch error: ${e.message}")
        }
    }

    /**
     * Returns null, which drops the participant, when user_id is not an int, latest is absent, or
     * either coordinate is not numeric; names and the picture are optional.
     */
    private fun parseParticipant(json: JsonObject, now: Instant): LiveParticipant? {
        val userId = json["user_id"]?.jsonPrimitive?.intOrNull ?: return null
        val firstName = json["first_name"]?.jsonPrimitive?.contentOrNull ?: ""
        val lastName = json["last_name"]?.jsonPrimitive?.contentOrNull ?: ""
        val profilePicture = json["profile_picture"]?.jsonPrimitive?.contentOrNull
        val latest = json["latest"]?.jsonObject ?: return null

        val lat = latest["latitude"]?.jsonPrimitive?.doubleOrNull ?: return null
        val lng = latest["longitude"]?.jsonPrimitive?.doubleOrNull ?: return null
        val recordedAtStr = latest["recorded_at"]?.jsonPrimitive?.contentOrNull
        // A missing or unparseable timestamp becomes null, which the staleness check below treats
        // as stale.
        val recordedAt: Instant? = recordedAtStr?.let {
            try { Instant.parse(it) } catch (_: Exception) { null }
        }

        // For example, a fix from 61 seconds ago gives 61 > 60 and is stale, while one from 60
        // seconds ago stays fresh; a timestamp later than now gives a negative count and is fresh.
        val isStale = recordedAt?.let {
            ChronoUnit.SECONDS.between(it, now) > STALE_THRESHOLD_SECONDS
        } ?: true

        // First name "Ann" with an empty last name gives "Ann"; if both are empty, user 42 shows
        // as "User 42".
        val displayName = listOfNotNull(
            firstName.takeIf { it.isNotEmpty() },
            lastName.takeIf { it.isNotEmpty() }
        ).joinToString(" ").ifEmpty { "User $userId" }

        return LiveParticipant(
            userId = userId,
            displayName = displayName,
            profilePicture = profilePicture,
            latitude = lat,
            longitude = lng,
            color = colorForUserId(userId),
            isStale = isStale,
            recordedAt = recordedAt
        )
    }

    fun fitAll() {
        val parts = _participants.value
        if (parts.isEmpty()) return
        // A single point would make a bounds of zero size, so it is centred at zoom 15 instead.
        if (parts.size == 1) {
            val p = parts.first()
            _cameraTarget.tryEmit(
                CameraUpdateFactory.newLatLngZoom(LatLng(p.latitude, p.longitude), 15f)
            )
            return
        }
        val boundsBuilder = LatLngBounds.builder()
        parts.forEach { p ->
            boundsBuilder.include(LatLng(p.latitude, p.longitude))
        }
        // The bounds cover every participant, with 100 pixels of padding at the map edges.
        _cameraTarget.tryEmit(
            CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100)
        )
    }

    fun centerOnParticipant(participant: LiveParticipant) {
        _cameraTarget.tryEmit(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(participant.latitude, participant.longitude),
                15f
            )
        )
    }

    /** Called externally to switch to post-ride summary mode */
    fun enableSummaryMode(rideId: Int) {
        // Sets the shared ride id without starting or stopping the polling loop.
        this.rideId = rideId
        _showSummaryMap.value = true
        viewModelScope.launch {
            fetchSummaryTracks(rideId)
        }
    }

    private suspend fun fetchSummaryTracks(rideId: Int) {
        try {
            val response = apiService.getGpsTracks(rideId)
            if (!response.isSuccessful) {
                Log.w(TAG, "GPS tracks fetch failed: ${response.code()}")
                return
            }
            val body = response.body() ?: return
            // If the body has no tracks key, the body's text is parsed as a bare array, and a
            // parse failure gives no tracks. A tracks value that is not an array throws here and
            // is caught by the outer handler.
            val tracksArray = body["tracks"]?.jsonArray
                ?: run {
                    // Try parsing as array directly
                    try {
                        Json.parseToJsonElement(response.body().toString()).jsonArray
                    } catch (_: Exception) {
                        JsonArray(emptyList())
                    }
                }

            // Fetch group ride for participant names/avatars
            val rideResponse = apiService.getGroupRide(rideId)
            // Maps user id to name and picture. If the ride request fails, the map stays empty and
            // every track falls back to "User <id>". For a duplicate user id, the last entry wins.
            val participantNames = mutableMapOf<Int, Pair<String, String?>>()
            if (rideResponse.isSuccessful) {
                val rideBody = rideResponse.body()
                rideBody?.get("participants")?.jsonArray?.forEach { element ->
                    val p = element.jsonObject
                    val uid = p["user_id"]?.jsonPrimitive?.intOrNull ?: return@forEach
                    val fn = p["first_name"]?.jsonPrimitive?.contentOrNull ?: ""
                    val ln = p["last_name"]?.jsonPrimitive?.contentOrNull ?: ""
                    val pp = p["profile_picture"]?.jsonPrimitive?.contentOrNull
                    val name = listOfNotNull(fn.takeIf { it.isNotEmpty() }, ln.takeIf { it.isNotEmpty() })
                        .joinToString(" ").ifEmpty { "User $uid" }
                    participantNames[uid] = Pair(name, pp)
                }
            }

            // A track is skipped when user_id or polyline is missing, decoding throws, or fewer
            // than two points come back.
            val summaryTracks = tracksArray.mapNotNull { element ->
                val obj = element.jsonObject
                val userId = obj["user_id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                val polylineStr = obj["polyline"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null

                val points = try {
                    decodePolyline(polylineStr)
                } catch (_: Exception) { return@mapNotNull null }

                if (points.size < 2) return@mapNotNull null

                val (name, pic) = participantNames[userId] ?: Pair("User $userId", null)
                SummaryTrack(
                    userId = userId,
                    displayName = name,
                    profilePicture = pic,
                    color = colorForUserId(userId),
                    points = points
                )
            }

            // The list is replaced as a whole; an earlier failure or exception leaves the previous
            // tracks showing.
            _summaryTracks.value = summaryTracks

        } catch (e: Exception) {
            Log.w(TAG, "GPS tracks fetch error: ${e.message}")
        }
    }

    override fun onCleared() {
        // Cancels the polling loop before the ViewModel is torn down.
        stopPolling()
        super.onCleared()
    }
}
