package org.bravorix.android.core.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.bravorix.android.R
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.core.notifications.NotificationHelper
import org.bravorix.android.core.util.buildJsonObject

/**
 * Foreground service for group ride location tracking.
 *
 * Two responsibilities:
 *  1. POST live location to the server at most every 20 s
 *  2. Record at most one GPS fix every 10 s and save to a local file
 *
 * The in-memory list is flushed to disk every [SAVE_EVERY_N_POINTS] new points so
 * that a service crash loses at most that many points.  When the ride ends the
 * file is read back, uploaded and deleted on success.
 *
 * Storage format
 * ──────────────
 * filesDir/GPSTracks/{rideId}.json — JSON array of [TrackPoint] objects.
 */
@AndroidEntryPoint
class LocationTrackingService : Hilt_LocationTrackingService() {

    companion object {
        private const val TAG = "LocationTrackingService"

        /** Minimum interval between live-location POSTs to the server. */
        private const val PING_INTERVAL_MS = 20_000L

        /** Minimum interval between local GPS-track points. */
        private const val TRACK_POINT_MIN_INTERVAL_MS = 10_000L

        /** Save the in-memory track list to disk every N new points. */
        private const val SAVE_EVERY_N_POINTS = 10

        /** How often to check if the ride has ended (via server status). */
        private const val STATUS_CHECK_INTERVAL_MS = 30_000L

        const val EXTRA_RIDE_ID = "ride_id"
        const val EXTRA_RIDE_NAME = "ride_name"
        const val ACTION_STOP = "org.bravorix.android.STOP_TRACKING"

        // Singleton state flows
        private val _isTracking = MutableStateFlow(false)
        /**
         * These flows live in the companion, so observers read them without binding; onDestroy
         * resets them.
         */
        val isTracking: StateFlow<Boolean> = _isTracking.asStateFlow()

        private val _currentLocation = MutableStateFlow<Location?>(null)
        val currentLocation: StateFlow<Location?> = _currentLocation.asStateFlow()
    }

    // ─── GPS track point (local storage) ────────────────────────────────────

    @Serializable
    data class TrackPoint(
        val lat: Double,
        val lng: Double,
        val elevation: Double,
        val timestamp: Long,
        val accuracy: Float,
        val speed: Float
    )

    // ─── Fields ──────────────────────────────────────────────────────────────

    @Inject lateinit var api: ApiService
    @Inject lateinit var tokenManager: TokenManager

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    /**
     * SupervisorJob keeps one failed ping or save from cancelling the polling loop or other
     * coroutines.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * -1 marks that no ride is set; saves and status checks skip it.
     */
    private var rideId: Int = -1
    private var rideName: String = ""
    private var lastPingTime = 0L
    private var lastTrackPointTime = 0L

    /** Points recorded during this ride; added on the main thread, saved and uploaded on IO. */
    private val trackPoints: MutableList<TrackPoint> = CopyOnWriteArrayList()
    private var trackPointsSinceLastSave = 0
    private var statusCheckJob: Job? = null

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationCallback = createLocationCallback()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            Log.d(TAG, "Stop action received, stopping service")
            stopSelf()
            return START_NOT_STICKY
        }

        // When the system restarts this sticky service it passes a null intent, so rideId becomes
        // -1 and the check below stops the service instead of tracking an unknown ride.
        val newRideId = intent?.getIntExtra(EXTRA_RIDE_ID, -1) ?: -1
        // Another ride's points stay in that ride's file; this ride's track starts empty.
        if (newRideId != rideId) {
            saveTrackToFileSync()
            trackPoints.clear()
            trackPointsSinceLastSave = 0
        }
        rideId   = newRideId
        rideName = intent?.getStringExtra(EXTRA_RIDE_NAME) ?: "Group Ride"

        if (rideId == -1) {
            Log.e(TAG, "No ride ID provided, stopping")
            stopSelf()
            return START_NOT_STICKY
        }

        Log.d(TAG, "Starting location tracking for ride $rideId ($rideName)")
        // The service must be in the foreground with the location type before location updates are
        // requested.
        startForeground(NotificationHelper.NOTIFICATION_ID_LOCATION, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        requestLocationUpdates()
        startRideStatusPolling()
        _isTracking.value = true
        // START_STICKY asks the system to recreate the service after it is killed; see the
        // null-intent handling above.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "Destroying LocationTrackingService")
        statusCheckJob?.cancel()
        // Updates are removed before the final flush, so no later fix can add a point after the
        // list is written.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        // Final flush; done synchronously because the scope is cancelled right after
        saveTrackToFileSync()
        _isTracking.value = false
        _currentLocation.value = null
        // Cancelling the scope also cancels any pings or background saves still running, which is
        // why the flush above does not use it.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ─── Location ────────────────────────────────────────────────────────────

    private fun requestLocationUpdates() {
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            TRACK_POINT_MIN_INTERVAL_MS   // aim for 1 fix per 10 s
        )
            .setMinUpdateDistanceMeters(5f)
            .build()
        try {
            // Callbacks arrive on the main looper, so points are added and the counters changed on
            // the main thread, the same thread that runs onDestroy.
            fusedLocationClient.requestLocationUpdates(request, locationCallback, mainLooper)
        } catch (e: SecurityException) {
            Log.e(TAG, "Location permission not granted", e)
        }
    }

    private fun createLocationCallback(): LocationCallback {
        return object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result without a last location is ignored and changes nothing.
                val location = result.lastLocation ?: return
                _currentLocation.value = location

                val now = System.currentTimeMillis()

                // ── Local GPS track (at most every 10 s) ──────────────────
                if (now - lastTrackPointTime >= TRACK_POINT_MIN_INTERVAL_MS) {
                    trackPoints.add(
                        TrackPoint(
                            lat       = location.latitude,
                            lng       = location.longitude,
                            elevation = location.altitude,
                            timestamp = now,
                            accuracy  = location.accuracy,
                            speed     = location.speed
                        )
                    )
                    // lastTrackPointTime starts at 0, so the first fix is always recorded. With
                    // fixes at 0 s, 6 s and 12 s, only the 0 s and 12 s fixes become points.
                    lastTrackPointTime = now
                    trackPointsSinceLastSave++

                    if (trackPointsSinceLastSave >= SAVE_EVERY_N_POINTS) {
                        // Saves start on the 10th, 20th, 30th point and so on; the counter resets
                        // only after the write has been launched.
                        saveTrackToFile()
                        trackPointsSinceLastSave = 0
                    }
                }

                // ── Live server ping (at most every 20 s) ─────────────────
                if (now - lastPingTime >= PING_INTERVAL_MS) {
                    // The time is stamped before the request is sent, so a failed ping is not
                    // resent sooner; the next attempt comes with the first fix at least 20 s
                    // later.
                    lastPingTime = now
                    sendLocationPing(location)
                }
            }
        }
    }

    // ─── Server ping ─────────────────────────────────────────────────────────

    private fun sendLocationPing(location: Location) {
        serviceScope.launch {
            try {
                val body = buildJsonObject(
                    "latitude"  to location.latitude,
                    "longitude" to location.longitude,
                    "accuracy"  to location.accuracy.toDouble()
                )
                val response = api.postRideLocation(rideId, body)
                if (response.isSuccessful) {
                    Log.d(TAG, "Location ping sent for ride $rideId")
                } else {
                    Log.w(TAG, "Location ping failed: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Location ping error (will retry): ${e.message}")
            }
        }
    }

    // ─── File storage ─────────────────────────────────────────────────────────

    /**
     * Write the full in-memory track list to disk in the background.
     * Called every [SAVE_EVERY_N_POINTS] new points.
     */
    private fun saveTrackToFile() {
        // Without points there is nothing to write, and without a valid ride there is no file
        // name.
        if (trackPoints.isEmpty() || rideId == -1) return
        serviceScope.launch {
            try {
                val dir = File(filesDir, "GPSTracks").also { if (!it.exists()) it.mkdirs() }
                val file = File(dir, "$rideId.json")
                // Every save rewrites the whole file with all points so far; the file is never
                // appended to.
                file.writeText(Json.encodeToString(trackPoints.toList()))
                Log.d(TAG, "Saved ${trackPoints.size} track points to ${file.absolutePath}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save track: ${e.message}")
            }
        }
    }

    /**
     * Synchronous flush used before upload — [uploadGpsTrackBeforeStop] must wait
     * for the disk write to finish before it reads the file.
     */
    private fun saveTrackToFileSync() {
        if (trackPoints.isEmpty() || rideId == -1) return
        try {
            val dir = File(filesDir, "GPSTracks").also { if (!it.exists()) it.mkdirs() }
            val file = File(dir, "$rideId.json")
            file.writeText(Json.encodeToString(trackPoints.toList()))
            Log.d(TAG, "Saved ${trackPoints.size} track points (sync) to ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save track (sync): ${e.message}")
        }
    }

    // ─── Notification ─────────────────────────────────────────────────────────

    private fun buildNotification(): Notification {
        val stopIntent = Intent(this, LocationTrackingService::class.java).apply {
            action = ACTION_STOP
        }
        // Tapping Stop sends ACTION_STOP back to onStartCommand. FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android versions.
        val stopPending = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On API 26 and above, a channel with this id must already exist before the notification
        // is posted.
        return NotificationCompat.Builder(this, NotificationHelper.CHANNEL_LOCATION_TRACKING)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Tracking ride: $rideName")
            .setContentText("BravoRix is recording your location")
            .setOngoing(true)
            .addAction(android.R.drawable.ic_media_pause, "Stop", stopPending)
            .build()
    }

    // ─── Ride status polling ──────────────────────────────────────────────────

    /**
     * Polls the ride's status every [STATUS_CHECK_INTERVAL_MS] to detect when the
     * ride has ended (status "completed" or "cancelled").  On detect:
     *   1. Flush the in-memory GPS track to disk (synchronous).
     *   2. Upload the track to the server.
     *   3. Delete the local track file if the upload succeeded.
     *   4. Stop this service.
     *
     * Polling errors are only logged — the next poll will retry.
     */
    private fun startRideStatusPolling() {
        // Cancelling an earlier job keeps a repeated start command from running two polling loops.
        statusCheckJob?.cancel()
        statusCheckJob = serviceScope.launch {
            while (true) {
                // The delay comes first, so the first status check happens 30 s after tracking
                // starts.
                delay(STATUS_CHECK_INTERVAL_MS)
                checkRideStatus()
            }
        }
    }

    private suspend fun checkRideStatus() {
        if (rideId == -1) return
        try {
            val response = api.getRideLocations(rideId)
            if (!response.isSuccessful) {
                Log.w(TAG, "Ride status check failed: ${response.code()}")
                return
            }
            val body = response.body() ?: return
            // A missing or null ride_status keeps polling; a value that is not a primitive throws
            // and is caught below.
            val status = body["ride_status"]?.jsonPrimitive?.contentOrNull
            if (status != "completed" && status != "cancelled") return

            Log.d(TAG, "Ride $rideId ended (status=$status), uploading GPS track and stopping")
            // The upload is awaited before stopSelf, so the service stays alive until the request
            // finishes or fails.
            uploadGpsTrackBeforeStop()
            stopSelf()
        } catch (e: Exception) {
            Log.w(TAG, "Ride status check error (will retry): ${e.message}")
        }
    }

    /**
     * Flush the in-memory track to disk, read it back, upload to the server,
     * and delete the file on success.  Called before [stopSelf] when the ride ends server-side.
     */
    private suspend fun uploadGpsTrackBeforeStop() {
        // Flush in-memory points to disk synchronously so the read below is complete.
        saveTrackToFileSync()

        // This path must stay the same as the one used by both save functions.
        val file = File(File(filesDir, "GPSTracks"), "$rideId.json")
        if (!file.exists()) {
            Log.d(TAG, "No GPS track file to upload for ride $rideId")
            return
        }
        try {
            val json = file.readText()
            // A file that cannot be decoded throws; the catch below keeps it on disk.
            val points = Json.decodeFromString<List<TrackPoint>>(json)
            if (points.isEmpty()) {
                Log.d(TAG, "GPS track is empty for ride $rideId")
                return
            }
            val body = buildJsonObject {
                put("ride_id", rideId)
                put("points", buildJsonArray {
                    points.forEach { pt ->
                        add(buildJsonObject {
                            put("lat",       pt.lat)
                            put("lng",       pt.lng)
                            put("elevation", pt.elevation)
                            put("timestamp", pt.timestamp)
                            // Float fields are widened to Double for the JSON body.
                            put("accuracy",  pt.accuracy.toDouble())
                            put("speed",     pt.speed.toDouble())
                        })
                    }
                })
            }
            val response = api.uploadGpsTrack(body)
            if (response.isSuccessful) {
                Log.d(TAG, "GPS track uploaded for ride $rideId (${points.size} points)")
                // The file is deleted only after a successful upload; on any failure it stays for
                // later recovery.
                file.delete()
                // The final flush in onDestroy then has no uploaded points to write back.
                trackPoints.clear()
            } else {
                Log.w(TAG, "GPS track upload failed: ${response.code()} — file preserved for orphan recovery")
            }
        } catch (e: Exception) {
            Log.e(TAG, "GPS track upload error — file preserved for orphan recovery: ${e.message}")
        }
    }
}
