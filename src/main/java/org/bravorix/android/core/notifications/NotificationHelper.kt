/*
 * Posts the app's local notifications and keeps the device's push token in step with the backend.
 * Construction registers four channels once. showNotification picks a channel from the data "type"
 * and builds a tap intent into MainActivity, with an optional deep-link URI and all data as
 * extras. It posts the notification under an id from a shared counter. The token methods store the
 * token in preferences and register or unregister it only while the user is logged in, logging
 * failures rather than throwing.
 */
package org.bravorix.android.core.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.bravorix.android.MainActivity
import org.bravorix.android.R
import org.bravorix.android.core.datastore.PreferencesManager
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.core.util.buildJsonObject

@Singleton
class NotificationHelper @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: ApiService,
    private val tokenManager: TokenManager,
    private val prefs: PreferencesManager,
) {
    /**
     * Exposes the stored preference unchanged; showNotification itself never reads it.
     */
    val notificationsEnabled: Flow<Boolean> = prefs.notificationsEnabled

    companion object {
        private const val TAG = "NotificationHelper"
        const val CHANNEL_MESSAGES = "messages"
        const val CHANNEL_ACTIVITIES = "activities"
        const val CHANNEL_GROUP_RIDES = "group_rides"
        const val CHANNEL_LOCATION_TRACKING = "location_tracking"
        const val NOTIFICATION_ID_LOCATION = 2001

        /**
         * Lives in the companion, so it is shared by every instance; ids start at 1000 and grow by
         * one per posted notification, so each one gets a new id.
         */
        private val notificationId = AtomicInteger(1000)
    }

    init {
        // Runs at construction so the channels exist before the first notify call.
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channels = listOf(
            NotificationChannel(CHANNEL_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Chat messages and messenger notifications"
            },
            NotificationChannel(CHANNEL_ACTIVITIES, "Activities", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Activity updates, kudos, and comments"
            },
            NotificationChannel(CHANNEL_GROUP_RIDES, "Group Rides", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Group ride invitations and updates"
            },
            NotificationChannel(CHANNEL_LOCATION_TRACKING, "Location Tracking", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Persistent notification while tracking your ride location"
            },
        )

        manager.createNotificationChannels(channels)
    }

    fun showNotification(title: String, body: String, data: Map<String, String>) {
        val type = data["type"] ?: ""
        // For example, "message_read" starts with "message" and goes to messages,
        // "group_ride_invite" goes to group rides, and a missing type becomes empty and falls to
        // activities.
        val channelId = when {
            type.startsWith("message") || type == "new_message" -> CHANNEL_MESSAGES
            type.startsWith("group_ride") -> CHANNEL_GROUP_RIDES
            else -> CHANNEL_ACTIVITIES
        }

        // This is built before the counter advances, so its request code equals the id this
        // notification is posted under.
        val pendingIntent = buildDeepLinkIntent(type, data)

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Example: with the counter at 1000, the intent uses request code 1000, this posts id
        // 1000, and the counter is left at 1001.
        manager.notify(notificationId.getAndIncrement(), notification)
    }

    private fun buildDeepLinkIntent(type: String, data: Map<String, String>): PendingIntent {
        val uri: Uri? = when (type) {
            "group_ride_started", "group_ride_cancelled", "group_ride_time_changed",
            "group_ride_end_warning" -> {
                data["ride_id"]?.let { Uri.parse("bravorix://group-ride/$it") }
            }
            "group_ride_invite", "group_ride_update", "group_ride_reminder" -> {
                data["ride_id"]?.let { Uri.parse("bravorix://group-ride/$it") }
            }
            "kudos", "comment", "new_activity" -> {
                data["activity_id"]?.let { Uri.parse("bravorix://activity/$it") }
            }
            "new_message", "message" -> {
                data["conversation_id"]?.let { Uri.parse("bravorix://messenger/$it") }
            }
            else -> null
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because the context is the application context, not an activity;
            // CLEAR_TOP removes activities above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            uri?.let { this.data = it }
            // Every data entry, type included, is copied as a string extra, so the activity can
            // read the fields even when no URI was set.
            for ((key, value) in data) {
                putExtra(key, value)
            }
        }

        return PendingIntent.getActivity(
            context,
            notificationId.get(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    suspend fun saveToken(token: String) {
        prefs.setFcmToken(token)
    }

    suspend fun getSavedToken(): String? {
        // An empty stored token is reported as null, so callers can bail out with ?:.
        return prefs.fcmToken.first().ifEmpty { null }
    }

    suspend fun registerTokenWithBackend(token: String) {
        // Without a session this returns quietly; the token stays stored for later.
        if (!tokenManager.isLoggedIn()) {
            Log.d(TAG, "User not logged in, skipping token registration")
            return
        }
        try {
            // A non-success response or an exception is only logged; nothing is retried.
            val response = api.registerDevice(
                buildJsonObject("token" to token, "platform" to "android"),
            )
            if (response.isSuccessful) {
                Log.d(TAG, "FCM token registered with backend")
            } else {
                Log.e(TAG, "Failed to register token: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register token", e)
        }
    }

    suspend fun unregisterTokenFromBackend() {
        // Both a stored token and a session are required; if either is missing, no request is
        // sent.
        val token = getSavedToken() ?: return
        if (!tokenManager.isLoggedIn()) return
        try {
            val response = api.unregisterDevice(
                buildJsonObject("token" to token, "platform" to "android"),
            )
            if (response.isSuccessful) {
                Log.d(TAG, "FCM token unregistered from backend")
            } else {
                Log.e(TAG, "Failed to unregister token: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to unregister token", e)
        }
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        // This only persists the flag; posted notifications and the backend registration are left
        // as they are.
        prefs.setNotificationsEnabled(enabled)
    }
}
