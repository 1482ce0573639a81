/*
 * Drives MainActivity through Compose UI under Robolectric at a fixed 411×891 dp screen, reaching
 * the ride maps as a rider would. One test opens the meeting-point picker from the host-a-ride
 * form and confirms the map's centre. The other seeds a started ride with two riders' positions
 * through the API, opens it by deep link, and checks where Fit all puts the camera of the last map
 * MapRenderer recorded.
 */
package org.bravorix.android.features.groupride

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.put
import kotlinx.serialization.json.buildJsonObject
import org.bravorix.android.MainActivity
import org.bravorix.android.tapWhenShown
import org.bravorix.android.awaitUntil
import org.bravorix.android.host.MapRenderer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The ride maps as a rider reaches them from MainActivity, over the map renderer's stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RideMapsTest {
    /**
     * An empty compose rule, because ActivityScenario launches the activity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val kit = RideKit()

    @Test
    fun theMeetingPointPickerConfirmsTheMapsCentre() {
        kit.signIn(fresh = true)
        ActivityScenario.launch(MainActivity::class.java)
        // Matches the bottom item by text, description and click action together, to tell it apart
        // from other "Rides" text.
        compose.tapWhenShown(hasText("Rides") and hasContentDescription("Rides") and hasClickAction())
        compose.tapWhenShown(hasContentDescription("Host a Ride"))
        compose.tapWhenShown(hasText("Add Location") and hasClickAction())
        // The picker's confirm button, matched by its exact label.
        compose.tapWhenShown(hasText("确认位置") and hasClickAction())
        // The form's meeting point: the centre's coordinates, as the host's geocoder knows no name there.
        compose.waitUntilAtLeastOneExists(hasText("47.2700, 11.3900") and hasClickAction(), 15_000)
    }

    @Test
    fun fitAllPutsBothRidersInTheCamera() {
        kit.signIn(fresh = true)
        val ride = runBlocking {
            kit.createViewModel().createRide("Map ride", null, "Bakery", 47.26, 11.39, "road", "no_drop").getOrThrow()
        }
        // Started through the API, so the ride is active before its live map is opened.
        runBlocking { kit.api.startGroupRide(ride.id) }
        // Each position is posted as whoever is signed in at the time: this one as the organizer.
        ping(ride.id, 47.26, 11.39)
        kit.signIn(fresh = true)
        // The second rider joins before posting, so both appear on the live map.
        runBlocking { kit.api.rsvpGroupRide(ride.id, buildJsonObject { put("status", "accepted") }) }
        ping(ride.id, 47.28, 11.43)

        ActivityScenario.launch<MainActivity>(Intent(kit.context, MainActivity::class.java).setData(Uri.parse("bravorix://group-ride/${ride.id}")))
        compose.tapWhenShown(hasText("Live map") and hasClickAction())
        // Waits for two "live" labels, one for each rider's recent position.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("live")).fetchSemanticsNodes().size == 2 }
        compose.tapWhenShown(hasText("Fit all") and hasClickAction())
        // Reads the most recently created map each time, since the screen may build more than one.
        val camera = { MapRenderer.maps.last().camera }
        // The camera moves asynchronously, so this waits until its target has left 0.0.
        awaitUntil { camera().target.latitude != 0.0 }
        // The centre of the two positions: (47.26 + 47.28) / 2 = 47.27 and (11.39 + 11.43) / 2 =
        // 11.41.
        assertEquals(47.27, camera().target.latitude, 1e-9)
        assertEquals(11.41, camera().target.longitude, 1e-9)
    }

    /**
     * Posts a position for the ride as the user currently signed in.
     */
    private fun ping(rideId: Int, lat: Double, lng: Double) = runBlocking {
        kit.api.postRideLocation(rideId, buildJsonObject { put("latitude", lat); put("longitude", lng) })
    }
}
