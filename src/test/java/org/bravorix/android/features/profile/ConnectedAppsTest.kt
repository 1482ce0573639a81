/*
 * Runs the Google connect flow end to end through the real UI. It launches MainActivity with a
 * newly registered rider signed in, opens the drawer and Connected Apps, and taps Google's
 * Connect. It then picks an account on the sign-in screen and confirms that both the backend
 * profile and the screen report the link.
 */
package org.bravorix.android.features.profile

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.MainActivity
import org.bravorix.android.tapWhenShown
import org.bravorix.android.awaitUntil
import org.bravorix.android.features.today.SignedInApp
import org.bravorix.android.host.GoogleSignInScreen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Connected Apps as a signed-in rider opens it from MainActivity's drawer. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConnectedAppsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = SignedInApp()

    @Test
    fun googleConnectLinksTheSignedInRidersAccount() {
        // register() creates a rider and use() makes it the app's session before the activity
        // starts.
        app.use(app.register())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.tapWhenShown(hasContentDescription("Menu") and hasClickAction())
        compose.tapWhenShown(hasText("Connected Apps") and hasClickAction())
        // The rows are Strava, Google, then Health Connect.
        compose.waitUntilAtLeastOneExists(hasText("Link account to enable secure login."), 15_000)
        // Index 1 is Google's Connect button.
        compose.onAllNodes(hasText("Connect") and hasClickAction())[1].performClick()
        scenario.onActivity { GoogleSignInScreen.pickAccount(it, "rider.google@example.com") }
        // The server profile is polled directly, so the link is proven to have reached the
        // backend.
        awaitUntil { runBlocking { app.api.getProfile() }.body()!!["google_connected"]!!.jsonPrimitive.boolean }
        compose.waitUntilAtLeastOneExists(hasText("Account linked successfully."), 15_000)
        // Once linked, the button reads Connected and is disabled.
        compose.onNode(hasText("Connected")).assertIsNotEnabled()
    }
}
