/*
 * Runs the group-ride feature end to end under Robolectric. A rider signs in, creates and starts a
 * ride through the view models, then shares location through LocationTrackingService, and the
 * tests check what reached the server, the live map, the feed, the summary tracks and the track
 * files on disk. Each test asks for sharing first and then has Robolectric build the service from
 * the intent the app handed to the shadow Application. Positions reach the service in one of two
 * ways: deliverFix calls its private locationCallback, and reportPosition goes through the shadow
 * LocationManager. Private timer fields are rewound by reflection so that each fix counts as a new
 * point or ping.
 */
package org.bravorix.android.features.groupride

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.awaitUntil
import org.bravorix.android.core.service.LocationTrackingService
import org.bravorix.android.features.groupride.ui.GroupRideDetailViewModel
import org.bravorix.android.features.groupride.ui.startLocationSharing
import org.bravorix.android.features.groupride.ui.stopLocationSharing
import org.bravorix.android.features.messenger.advanceClock
import org.bravorix.android.reportPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupRideJourneyTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own kit, and it signs
     * in before creating rides so that they belong to that user.
     */
    private val kit = RideKit()

    /** The rider's own new ride, started, as its detail screen shows it. */
    private fun startedRide(title: String): GroupRideDetailViewModel {
        // createRide is suspending and returns a Result; getOrThrow fails the test at once with
        // the creation error instead of carrying on with no ride.
        val created = runBlocking {
            kit.createViewModel().createRide(title, null, "Bakery", 47.26, 11.39, "road", "no_drop").getOrThrow()
        }
        val detail = kit.detailViewModel(created.id)
        // Waits until the detail screen has loaded the ride with its creator counted as accepted,
        // before asking to start it.
        detail.ride.awaitValue { it?.userStatus == "accepted" }
        detail.startRide()
        // The `!!` cannot fail here, because the previous wait only returned once the ride was
        // non-null.
        detail.ride.awaitValue { it!!.isActive }
        return detail
    }

    /** The service intent the app last handed Android, as Android passes it on. */
    private fun startedService(): Intent = generateSequence { shadowOf(kit.context as Application).nextStartedService }
        .first { it.component?.className == LocationTrackingService::class.java.name }

    /**
     * The rider's whole path through one ride, from creation to the past-rides list.
     */
    @Test
    fun riderCreatesStartsSharesLocationPostsEndsAndFindsTheRideWithItsTrack() {
        // A fresh user, so the ride's participants and summary tracks hold only this rider.
        val me = kit.signIn(fresh = true)
        val detail = startedRide("Journey ride")
        val ride = detail.ride.value!!

        // The detail screen's "Share my location" action, then the service as Android starts it.
        startLocationSharing(kit.context, ride)
        // startedService drains the shadow's queue of started services and skips any that are not
        // LocationTrackingService. The sequence ends at null, so first() throws if the app started
        // no tracking service.
        val intent = startedService()
        // A default of -1 makes a missing extra fail the comparison instead of matching a ride id.
        assertEquals(ride.id, intent.getIntExtra(LocationTrackingService.EXTRA_RIDE_ID, -1))
        // create() then startCommand(flags 0, startId 1) follows the order Android uses when
        // starting a service.
        val controller = Robolectric.buildService(LocationTrackingService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()
        assertTrue(LocationTrackingService.isTracking.value)
        // Two track points, 47.26 and then 47.28; both are expected in the uploaded track below.
        deliverFix(service, 47.2600, 11.3900)
        deliverFix(service, 47.2800, 11.4100)

        // The service pings the server in the background; the map's first poll follows the ping.
        val pinged = System.currentTimeMillis() + 10_000
        // Polls the raw response text for the first fix's latitude every 20 ms, giving up after
        // ten seconds, because the ping is sent off the test thread.
        while ("47.26" !in runBlocking { kit.api.getRideLocations(ride.id) }.body().toString()) {
            check(System.currentTimeMillis() < pinged) { "no location ping reached the server" }
            Thread.sleep(20)
        }
        val map = kit.liveMapViewModel()
        map.startPolling(ride.id)
        // The rider must appear as not stale, at the position the ping loop saw on the server.
        map.participants.awaitValue { riders -> riders.any { it.userId == me && !it.isStale && it.latitude == 47.26 } }
        // Stops the map's polling loop so it does not keep running through the later steps.
        map.stopPolling()

        detail.setMessageText("Rolling out")
        detail.sendMessage()
        detail.feedPosts.awaitValue { posts -> posts.any { it.content == "Rolling out" } }
        detail.endRide()
        detail.ride.awaitValue { it!!.isCompleted }

        // The service's status check sees the ride ended, uploads the recorded track and stops.
        callSuspend(service, "checkRideStatus")
        // Summary mode asks for the completed ride's tracks. single() requires exactly one track,
        // since only this rider recorded points.
        val summary = kit.liveMapViewModel().apply { enableSummaryMode(ride.id) }
        val track = summary.summaryTracks.awaitValue { it.isNotEmpty() }.single()
        assertEquals(me, track.userId)
        assertEquals(listOf(47.26, 47.28), track.points.map { it.latitude })
        // The service then ends, leaving no copy of the uploaded track behind.
        controller.destroy()
        // After destroy the ride's track file must be gone, because the track was uploaded once
        // the ride ended.
        assertFalse(trackFile(ride.id).exists())
        // A map still polling when the ride has ended turns to the same summary.
        val polled = kit.liveMapViewModel().apply { startPolling(ride.id) }
        // The summary that polling reaches must equal, field for field, the track summary mode
        // returned.
        assertEquals(track, polled.summaryTracks.awaitValue { it.isNotEmpty() }.single())

        val list = kit.listViewModel()
        // Completed rides are listed under the "past" scope.
        list.setScope("past")
        list.rides.awaitValue { rides -> rides.any { it.id == ride.id && it.isCompleted } }
    }

    /**
     * Positions here arrive through the shadow LocationManager rather than by calling the
     * callback, so the service's own location request is exercised.
     */
    @Test
    fun sharingPostsTheDevicePositionsToTheRideUntilItStops() {
        val me = kit.signIn(fresh = true)
        val ride = startedRide("Shared ride").ride.value!!
        // Android's LocationManager refuses location updates without the fine-location permission,
        // so it is granted in the shadow app before the service starts.
        shadowOf(kit.context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startLocationSharing(kit.context, ride)
        val service = Robolectric.buildService(LocationTrackingService::class.java, startedService()).create().startCommand(0, 1)
        val positions = kit.context.getSystemService(LocationManager::class.java)
        // Waits up to twenty seconds for the service to register a location listener;
        // reportPosition has nothing to deliver to before that.
        awaitUntil(20_000) { shadowOf(positions).getLocationUpdateListeners().isNotEmpty() }

        // Finds this rider's entry in the server's participants array and returns its latest
        // latitude, or null while the rider is not listed yet, so the awaits keep polling.
        fun postedLatitude() = runBlocking { kit.api.getRideLocations(ride.id) }.body()!!["participants"]!!.jsonArray
            .map { it.jsonObject }.singleOrNull { it["user_id"]!!.jsonPrimitive.int == me }
            ?.let { it["latest"]!!.jsonObject["latitude"]!!.jsonPrimitive.double }
        reportPosition(47.2600, 11.3900)
        awaitUntil { postedLatitude() == 47.26 }
        // Twenty seconds on, on the host's clock and on the service's ping timer (which reads the wall clock),
        // the rider is further along.
        advanceClock(20)
        // lastPingTime is private, so it is set by reflection to twenty seconds before now, the
        // same amount the clock was advanced.
        LocationTrackingService::class.java.getDeclaredField("lastPingTime").apply { isAccessible = true }
            .setLong(service.get(), System.currentTimeMillis() - 20_000)
        reportPosition(47.2800, 11.4100)
        awaitUntil { postedLatitude() == 47.28 }
        // The service's shared currentLocation must follow the newest fix exactly, with a delta of
        // 0.0.
        assertEquals(47.28, LocationTrackingService.currentLocation.value!!.latitude, 0.0)

        // The detail screen's stop action; Android hands the service the stop, then ends it.
        stopLocationSharing(kit.context)
        // Hands the same service the stop intent as start command 2, then destroys it as Android
        // would.
        service.withIntent(startedService()).startCommand(0, 2).destroy()
        assertFalse(LocationTrackingService.isTracking.value)
        // Once sharing stops, the service's listener must be removed from the LocationManager.
        awaitUntil { shadowOf(positions).getLocationUpdateListeners().isEmpty() }
    }

    /**
     * One service instance switches rides on a second start command, and each ride keeps its own
     * track file.
     */
    @Test
    fun sharingAnotherRideStartsItsOwnTrack() {
        kit.signIn(fresh = true)
        val first = startedRide("Morning ride").ride.value!!
        val second = startedRide("Evening ride").ride.value!!
        startLocationSharing(kit.context, first)
        val controller = Robolectric.buildService(LocationTrackingService::class.java, startedService()).create().startCommand(0, 1)
        // The first ride gets the point at 47.26.
        deliverFix(controller.get(), 47.2600, 11.3900)

        startLocationSharing(kit.context, second)
        // The same controller receives the second ride's intent as start command 2; no new service
        // is built.
        controller.withIntent(startedService()).startCommand(0, 2)
        deliverFix(controller.get(), 47.3000, 11.5000)
        // Neither ride has ended, so destroying the service leaves both track files on disk for
        // the checks below.
        controller.destroy()
        // Reads a track file as the service's JSON list of TrackPoint and keeps only the
        // latitudes.
        fun latitudes(rideId: Int) = Json.decodeFromString<List<LocationTrackingService.TrackPoint>>(trackFile(rideId).readText()).map { it.lat }
        // Each file holds only its own ride's point, so the first ride's fix was not carried into
        // the second track.
        assertEquals(listOf(47.30), latitudes(second.id))
        assertEquals(listOf(47.26), latitudes(first.id))
    }

    /**
     * Track files are stored under the app's files dir as GPSTracks/<rideId>.json.
     */
    private fun trackFile(rideId: Int) = File(kit.context.filesDir, "GPSTracks/$rideId.json")

    /** Hands the service a position as the fused location provider would, ten seconds after the last. */
    private fun deliverFix(service: LocationTrackingService, lat: Double, lng: Double) {
        // Opens a private field of the service by name for reading and writing.
        fun field(name: String) = LocationTrackingService::class.java.getDeclaredField(name).apply { isAccessible = true }
        // Rewinds the last point time by ten seconds, so the fix is taken as arriving ten seconds
        // after the previous point.
        field("lastTrackPointTime").setLong(service, System.currentTimeMillis() - 10_000)
        // Accuracy is 5 m and altitude 600 m.
        val fix = Location("fused").apply { latitude = lat; longitude = lng; altitude = 600.0; accuracy = 5f }
        (field("locationCallback").get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(fix)))
    }

    /**
     * On the JVM a suspend function with no parameters takes a single Continuation, so that is the
     * signature looked up by reflection.
     */
    private fun callSuspend(target: Any, name: String) = runBlocking {
        val method = target.javaClass.getDeclaredMethod(name, Continuation::class.java).apply { isAccessible = true }
        // Passes this coroutine's continuation to the method. If the method returns the suspended
        // marker, the coroutine waits for it to resume; otherwise the returned value is the
        // result. Either way runBlocking blocks until the call has finished.
        suspendCoroutineUninterceptedOrReturn<Any?> { method.invoke(target, it) }
    }
}
