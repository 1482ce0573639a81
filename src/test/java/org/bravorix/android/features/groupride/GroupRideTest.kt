/*
 * Covers the group-ride list and detail view models against the test backend through RideKit:
 * scopes and the offline cache, paging, RSVP and cancel, overlap conflicts, organizer actions, the
 * feed, invites, routes, photos, the offline RSVP queue and the not-found error. Each test signs
 * in, creates rides through createRide, then drives a view model and waits on its StateFlows with
 * awaitValue, which runs the main looper between checks. Some tests build the repository over a
 * different ApiService URL, either a holding proxy or a closed port, to control what the network
 * does. fitFile assembles a small binary FIT payload for the route upload.
 */
package org.bravorix.android.features.groupride

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.bravorix.android.HoldingProxy
import org.bravorix.android.awaitUntil
import org.bravorix.android.features.groupride.data.GroupRideRepository_Factory
import org.bravorix.android.features.groupride.data.model.GroupRide
import org.bravorix.android.features.groupride.ui.GroupRideViewModel_Factory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupRideTest {
    private val kit = RideKit()

    /**
     * Every ride gets the same start and end points, and an end location so the detail can show
     * both.
     */
    private fun createRide(title: String): GroupRide = runBlocking {
        kit.createViewModel().createRide(title, "Easy pace", "Bakery", 47.26, 11.39, "road", "no_drop",
            endLocationName = "Lake", endLocationLat = 47.3, endLocationLng = 11.5).getOrThrow()
    }

    /**
     * Uses the seeded rider, whose rides include the named titles checked below.
     */
    @Test
    fun listShowsEachScopeAndFallsBackToItsCacheOffline() {
        kit.signIn()
        val vm = kit.listViewModel()
        vm.loadRides()
        vm.rides.awaitValue { it.isNotEmpty() }
        // Each scope change reloads; waiting for isLoading to turn false ensures rides and error
        // belong to the new scope.
        vm.isLoading.awaitValue { !it }
        vm.setScope("mine")
        vm.isLoading.awaitValue { !it }
        assertNull(vm.error.value)
        assertTrue(vm.rides.value.any { it.title == "Saturday coffee ride" })
        vm.setScope("past")
        vm.isLoading.awaitValue { !it }
        val past = vm.rides.value
        assertTrue(past.any { it.title == "Club hill climb" })

        // The active network loses its internet capability, so the new view model's load cannot
        // use the server.
        kit.setOnline(false)
        val offline = kit.listViewModel()
        offline.loadRides()
        // Offline, without an error, it must show the same set of ride ids the online view model
        // last loaded for "past".
        assertEquals(past.map { it.id }.toSet(), offline.rides.awaitValue { it.isNotEmpty() }.map { it.id }.toSet())
        assertNull(offline.error.value)
    }

    @Test
    fun anEarlierScopesLateAnswerLeavesTheChosenScopesRides() {
        kit.signIn()
        // The proxy holds back any request whose URL contains "scope=upcoming", so the initial
        // load's answer stays pending.
        val proxy = HoldingProxy(held = "scope=upcoming")
        proxy.serving {
            // A repository and view model built directly on the proxy's URL, with the kit's DAOs
            // and connectivity.
            val repository = GroupRideRepository_Factory.newInstance(kit.apiService(proxy.url))
            val vm = GroupRideViewModel_Factory.newInstance(repository, kit.rideDao, kit.connectivity, kit.pendingDao)
            vm.loadRides()
            // Waits until the upcoming request is actually being held before switching scope.
            awaitUntil { proxy.holding }
            vm.setScope("past")
            val past = vm.rides.awaitValue { rides -> rides.any { it.title == "Club hill climb" } }
            vm.isLoading.awaitValue { !it }
            // Lets the stale upcoming answer through only after the past scope has finished
            // loading.
            proxy.release()
            // Gives the released answer time to arrive and be handled before the rides are
            // compared.
            Thread.sleep(500)
            awaitUntil { true }
            // The late upcoming answer must not replace the chosen scope's rides.
            assertEquals(past, vm.rides.value)
        }
    }

    @Test
    fun listPagesThroughRidesAndRsvpsAndCancelsFromTheList() {
        kit.signIn(fresh = true)
        // 21 rides, one more than the 20 the first page holds according to the waits below.
        repeat(21) { createRide("Page ride $it") }
        val vm = kit.listViewModel()
        vm.setScope("mine")
        vm.rides.awaitValue { it.size == 20 }
        vm.isLoading.awaitValue { !it }
        // loadMore must append the 21st ride to the first page.
        vm.loadMore()
        // Destructures the first two listed rides for the cancel and RSVP steps.
        val (first, second) = vm.rides.awaitValue { it.size == 21 }
        vm.cancelRide(first)
        vm.rides.awaitValue { rides -> rides.first { it.id == first.id }.isCancelled }

        // Switches to another fresh user. The same view model now acts as that user, who does not
        // organize these rides.
        val other = kit.signIn(fresh = true)
        vm.rsvp(second, "accepted")
        // Checked without waiting: the RSVP must show in the list right away, before the server
        // answers.
        assertEquals("accepted", vm.rides.value.first { it.id == second.id }.userStatus)
        vm.rides.awaitValue { rides -> rides.first { it.id == second.id }.participants.any { it.userId == other } }
        vm.cancelRide(second)
        // A non-organizer's cancel is refused by the server, and the view model reports the 403
        // status in its error text.
        assertEquals("Cancel failed: 403", vm.error.awaitValue { it != null })
    }

    @Test
    fun createdRideOpensWithBothLocations() {
        val me = kit.signIn(fresh = true)
        val created = createRide("Create test")
        // The create call returns a ride; opening it again in a detail view model checks what the
        // server stored.
        val ride = kit.detailViewModel(created.id).ride.awaitValue { it != null }!!
        assertEquals("Create test", ride.title)
        assertEquals(me, ride.organizerId)
        assertEquals("Bakery", ride.startLocationName)
        assertEquals("Lake", ride.endLocationName)
        assertNotNull(ride.startTime)
    }

    /**
     * All rides are created with the same arguments, so their times overlap.
     */
    @Test
    fun acceptingAnOverlappingRideAsksFirstThenForcesOrSwitches() {
        kit.signIn(fresh = true)
        val mine = createRide("My own ride")
        kit.signIn(fresh = true)
        val theirs = createRide("Their ride")
        val later = createRide("Their other ride")

        kit.signIn(fresh = true)
        // This third user now organizes a ride of their own, which clashes with the ride they are
        // about to accept.
        createRide("Organizer clash")
        val organizerVm = kit.detailViewModel(theirs.id).also { it.ride.awaitValue { r -> r != null } }
        // requestAccept does not accept straight away; it reports the clash as a pending conflict.
        organizerVm.requestAccept()
        assertEquals("organizer", organizerVm.pendingConflict.awaitValue { it != null }!!.conflictType)
        // forceAccept accepts despite the organizer conflict.
        organizerVm.forceAccept()
        organizerVm.ride.awaitValue { it?.userStatus == "accepted" }

        kit.signIn(fresh = true)
        // A fourth user accepts their own first ride, so that ride has two participants: its
        // organizer and this user.
        kit.detailViewModel(mine.id).apply { isLoading.awaitValue { !it }; rsvp("accepted"); ride.awaitValue { it?.participants?.size == 2 } }
        val vm = kit.detailViewModel(later.id)
        // The detail marks the later ride as overlapping before any accept is asked for.
        vm.ride.awaitValue { it?.hasOverlappingRides == true }
        vm.requestAccept()
        assertEquals("participant", vm.pendingConflict.awaitValue { it != null }!!.conflictType)
        vm.dismissConflict()
        // Called after dismissConflict, so switching does not depend on the conflict still being
        // shown.
        vm.switchToRide()
        vm.ride.awaitValue { it?.userStatus == "accepted" }
        val reopened = kit.detailViewModel(mine.id)
        reopened.isLoading.awaitValue { !it }
        // Switching declines the ride the user had accepted before.
        assertEquals("declined", reopened.ride.value!!.userStatus)
    }

    /**
     * Walks one ride through each organizer action in turn, waiting on each change before the
     * next.
     */
    @Test
    fun organizerCancelsRestoresExtendsSetsTimesStartsAndEnds() {
        val me = kit.signIn(fresh = true)
        val vm = kit.detailViewModel(createRide("Organizer test").id)
        val ride = vm.ride.awaitValue { it != null }!!
        vm.cancelRide()
        vm.ride.awaitValue { it!!.isCancelled }
        vm.restoreRide()
        vm.ride.awaitValue { it!!.isScheduled }
        vm.extendRide(2)
        // Extending by 2 must produce a non-null end time that differs from the one loaded first.
        vm.ride.awaitValue { it!!.endTime != null && it.endTime != ride.endTime }
        vm.updatePersonalTime("2030-01-01T08:00:00Z", "2030-01-01T09:00:00Z")
        // The server returns the time with milliseconds, so the comparison uses the ".000Z" form.
        vm.ride.awaitValue { r -> r!!.participants.first { it.userId == me }.personalStart == "2030-01-01T08:00:00.000Z" }
        vm.startRide()
        vm.ride.awaitValue { it!!.isActive }
        vm.endRide()
        vm.ride.awaitValue { it!!.isCompleted }
    }

    @Test
    fun feedInvitesRoutesPhotosAndSlideshow() {
        kit.signIn()
        val vm = kit.detailViewModel(createRide("Social test").id)
        vm.ride.awaitValue { it != null }
        vm.setMessageText("Meet at 8")
        vm.sendMessage()
        val posts = vm.feedPosts.awaitValue { posts -> posts.any { it.content == "Meet at 8" && !it.isSystem } }
        // That was the feed's only page: asking for more adds nothing.
        vm.loadFeed(reset = false)
        // Allows time for any extra page to load before checking that the feed is unchanged.
        Thread.sleep(300)
        assertEquals(posts, vm.feedPosts.awaitValue { true })

        vm.loadClubMembers()
        // Picks the seeded club member whose display name starts with the given prefix.
        val anna = vm.clubMembers.awaitValue { it.isNotEmpty() }.first { it.displayName.startsWith("Anna") }
        vm.inviteMembers(listOf(anna.id))
        vm.ride.awaitValue { r -> r!!.participants.any { it.userId == anna.id && it.status == "invited" } }
        vm.sendEmailInvite(listOf("friend@example.com", "not-an-address"))
        // Of two addresses one is malformed; the snackbar reports one sent and names the failed
        // one.
        assertEquals("Sent: 1 | Failed: not-an-address", vm.snackbarEvent.awaitValue { it != null })

        vm.setRouteStrava("https://www.strava.com/routes/123")
        vm.ride.awaitValue { it!!.routeSource == "strava" }
        // Two track points 0.1° of latitude apart, about 11.1 km, so the stored distance must
        // exceed 10,000 m.
        val gpx = """<gpx><trk><trkseg><trkpt lat="47.0" lon="11.0"/><trkpt lat="47.1" lon="11.0"/></trkseg></trk></gpx>"""
        vm.setRouteGpx(gpx.toByteArray(), "loop.gpx")
        vm.ride.awaitValue { it!!.routeSource == "gpx" && (it.routeDistance ?: 0.0) > 10_000 }
        // Two points 0.1° of longitude apart at latitude 47°, about 7.6 km, which is above the
        // 5,000 m the wait requires.
        vm.setRouteFit(fitFile(47.0 to 11.0, 47.0 to 11.1), "loop.fit")
        vm.ride.awaitValue { it!!.routeSource == "fit" && (it.routeDistance ?: 0.0) > 5_000 }
        vm.setRouteManual(42.0, 500.0)
        // The manual distance is given as 42.0 and stored as 42,000.0, so the route distance is
        // kept in metres.
        vm.ride.awaitValue { it!!.routeSource == "manual" && it.routeDistance == 42_000.0 }
        vm.deleteRoute()
        vm.ride.awaitValue { !it!!.hasRoute }
        assertNull(vm.error.value)

        vm.uploadRidePhoto(byteArrayOf(1, 2, 3), "Summit")
        // Waits for the upload to finish before asking for the slideshow that should contain the
        // photo.
        vm.isUploadingPhoto.awaitValue { !it }
        vm.loadSlideshow()
        val show = vm.slideshow.awaitValue { it != null }!!
        assertEquals(1, show.photoCount)
        assertEquals("Summit", show.timeline.single().caption)
        vm.dismissSlideshow()
        assertNull(vm.slideshow.value)
    }

    @Test
    fun rsvpThatCannotReachTheServerIsQueuedOverTheCachedRide() {
        kit.signIn(fresh = true)
        val ride = createRide("Queue test")
        // Cached on first load: the load ends once the fetched ride is written to the cache.
        val first = kit.detailViewModel(ride.id)
        // This first load writes the fetched ride into the cache that the offline view model
        // reads.
        first.ride.awaitValue { it != null }
        first.isLoading.awaitValue { !it }

        // Nothing listens on port 9: every call fails as if the network dropped.
        val vm = kit.detailViewModel(ride.id, GroupRideRepository_Factory.newInstance(kit.apiService("http://127.0.0.1:9/api/")))
        vm.isLoading.awaitValue { !it }
        assertEquals("Queue test", vm.ride.value!!.title)
        // The cached ride is shown without an error even though the fetch failed.
        assertNull(vm.error.value)

        vm.rsvp("maybe")
        assertEquals("RSVP will sync when online", vm.snackbarEvent.awaitValue { it != null })
        // The RSVP shows locally at once, even though it was not sent.
        assertEquals("maybe", vm.ride.value!!.userStatus)
        val queued = runBlocking { kit.pendingDao.getPending() }.single()
        assertEquals("rsvp", queued.operationType)
        // The one queued operation is an rsvp whose JSON payload names this ride's id.
        assertTrue(queued.payload.contains("\"ride_id\":${ride.id}"))
    }

    /**
     * An id the backend has no ride for; the error carries the 404 status and the ride stays null.
     */
    @Test
    fun unknownRideShowsTheLoadError() {
        kit.signIn()
        val vm = kit.detailViewModel(987_654)
        assertEquals("Ride not found: 404", vm.error.awaitValue { it != null })
        assertNull(vm.ride.value)
    }

    /** A minimal FIT file: one record definition (lat, lon) and one record per point. */
    private fun fitFile(vararg points: Pair<Double, Double>): ByteArray {
        // 12 bytes for the definition message, plus 9 per point: a 1-byte record header and two
        // 4-byte ints. FIT numbers are little-endian.
        val records = ByteBuffer.allocate(12 + points.size * 9).order(ByteOrder.LITTLE_ENDIAN)
        records.put(byteArrayOf(0x40, 0, 0)).putShort(20).put(byteArrayOf(2, 0, 4, 0x85.toByte(), 1, 4, 0x85.toByte()))
        // Converts degrees to FIT semicircles, deg × 2^31 / 180; for example, 47.0 gives
        // 560731841. Using 1L avoids the Int overflow that 1 shl 31 would give.
        fun semicircles(deg: Double) = (deg * (1L shl 31) / 180).toInt()
        // Each point is written as a record header byte 0, then latitude, then longitude.
        points.forEach { (lat, lon) -> records.put(0.toByte()).putInt(semicircles(lat)).putInt(semicircles(lon)) }
        // The 12-byte file header stores the record section's length, which is the number of bytes
        // written so far.
        val header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .put(byteArrayOf(12, 0x10, 0, 0)).putInt(records.position()).put(".FIT".toByteArray())
        // The record buffer's capacity equals the bytes written, so array() adds no trailing
        // zeros.
        return header.array() + records.array()
    }
}
