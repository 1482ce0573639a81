/*
 * Feeds a data-only push message straight into the messaging service, then checks the one
 * notification it posts: it goes on the group-rides channel, and its tap intent targets
 * MainActivity with a URI that parses to GroupRide(42).
 */
package org.bravorix.android.core.notifications

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.bravorix.android.DeepLinkTarget
import org.bravorix.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun rideMessageIsShownOnTheRidesChannelAndItsTapOpensThatRide() {
        // create() runs onCreate, so the service is set up before a message arrives.
        val service = Robolectric.buildService(BravoRixMessagingService::class.java).create().get()
        // The message is passed in directly, with no Firebase delivery involved.
        service.onMessageReceived(
            RemoteMessage.Builder("rider@push")
                .setData(mapOf("type" to "group_ride_started", "ride_id" to "42", "title" to "Saturday loop"))
                .build()
        )

        val manager = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(NotificationManager::class.java)
        // single() fails if the message posts no notification or more than one.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(NotificationHelper.CHANNEL_GROUP_RIDES, notification.channelId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // The ride_id string "42" has to come through as GroupRide(42) in the tap's data URI.
        assertEquals(DeepLinkTarget.GroupRide(42), DeepLinkTarget.from(tap.data))
    }
}
