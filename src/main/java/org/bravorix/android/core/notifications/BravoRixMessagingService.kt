/*
 * Receives push events from Firebase Cloud Messaging and passes them to NotificationHelper. A
 * refreshed token is stored and then sent to the backend on a background coroutine. Each incoming
 * message becomes a local notification. Both callbacks catch and log failures, so neither throws.
 */
package org.bravorix.android.core.notifications

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint
class BravoRixMessagingService : Hilt_BravoRixMessagingService() {

    @Inject lateinit var notificationHelper: NotificationHelper

    companion object {
        private const val TAG = "FCM"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM token: ${token.take(20)}...")

        // saveToken runs first so the token is kept even when registration is skipped for a
        // logged-out user; backend errors are already logged inside the helper.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                notificationHelper.saveToken(token)
                notificationHelper.registerTokenWithBackend(token)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register FCM token with backend", e)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "Message from: ${message.from}")

        try {
            // The title prefers the notification payload, then the data payload, then a fixed
            // default; the body falls back to empty.
            val title = message.notification?.title
                ?: message.data["title"]
                ?: "Alps Epic"
            val body = message.notification?.body
                ?: message.data["body"]
                ?: ""
            val data = message.data

            notificationHelper.showNotification(title, body, data)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show notification", e)
        }
    }
}
