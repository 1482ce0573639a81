package org.bravorix.android.features.groupride

import android.app.Application
import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import org.bravorix.android.core.service.LocationTrackingService
import org.bravorix.android.features.groupride.ui.startLocationSharing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupRideJourneyTest {
    private val kit = RideKit()

    @Test
    fun riderCreatesStartsSharesLocationPostsEndsAndFindsTheRideWithItsTrack() {
        val me = kit.signIn(fresh = true)
        val created = runBlocking {
            kit.createViewModel().createRide("Journey ride", null, "Bakery", 47.26, 11.39, "road", "no_drop").getOrThrow()
        }
        val detail = kit.detailViewModel(created.id)
        detail.ride.awaitValue { it?.userStatus == "accepted" }
        detail.startRide()
        val ride = detail.ride.awaitValue { it!!.isActive }!!

        // The detail screen's "Share my location" action, then the service as Android starts it.
        startLocationSharing(kit.context, ride)
        val intent = generateSequence { shadowOf(kit.context as Application).nextStartedService }
            .first { it.component?.className == LocationTrackingService::class.java.name }
        assertEquals(ride.id, intent.getIntExtra(LocationTrackingService.EXTRA_RIDE_ID, -1))
        val service = Robolectric.buildService(LocationTrackingService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(LocationTrackingService.isTracking.value)
        deliverFix(service, 47.2600, 11.3900)
        deliverFix(service, 47.2800, 11.4100)

        // The service pings the server in the background; the map's first poll follows the ping.
        val pinged = System.currentTimeMillis() + 10_000
        while ("47.26" !in runBlocking { kit.api.getRideLocations(ride.id) }.body().toString()) {
            check(System.currentTimeMillis() < pinged) { "no location ping reached the server" }
            Thread.sleep(20)
        }
        val map = kit.liveMapViewModel()
        map.startPolling(ride.id)
        map.participants.awaitValue { riders -> riders.any { it.userId == me && !it.isStale && it.latitude == 47.26 } }
        map.stopPolling()

        detail.setMessageText("Rolling out")
        detail.sendMessage()
        detail.feedPosts.awaitValue { posts -> posts.any { it.content == "Rolling out" } }
        detail.endRide()
        detail.ride.awaitValue { it!!.isCompleted }

        // The service's status check sees the ride ended, uploads the recorded track and stops.
        callSuspend(service, "checkRideStatus")
        val summary = kit.liveMapViewModel().apply { enableSummaryMode(ride.id) }
        val track = summary.summaryTracks.awaitValue { it.isNotEmpty() }.single()
        assertEquals(me, track.userId)
        assertEquals(listOf(47.26, 47.28), track.points.map { it.latitude })

        val list = kit.listViewModel()
        list.setScope("past")
        list.rides.awaitValue { rides -> rides.any { it.id == ride.id && it.isCompleted } }
    }

    /** Hands the service a position as the fused location provider would, ten seconds after the last. */
    private fun deliverFix(service: LocationTrackingService, lat: Double, lng: Double) {
        fun field(name: String) = LocationTrackingService::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("lastTrackPointTime").setLong(service, System.currentTimeMillis() - 10_000)
        val fix = Location("fused").apply { latitude = lat; longitude = lng; altitude = 600.0; accuracy = 5f }
        (field("locationCallback").get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(fix)))
    }

    private fun callSuspend(target: Any, name: String) = runBlocking {
        val method = target.javaClass.getDeclaredMethod(name, Continuation::class.java).apply { isAccessible = true }
        suspendCoroutineUninterceptedOrReturn<Any?> { method.invoke(target, it) }
    }
}
