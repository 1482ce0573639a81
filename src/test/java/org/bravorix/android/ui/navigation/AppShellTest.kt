/*
 * Starts MainActivity as the launcher would and drives it through Compose semantics queries, on a
 * Robolectric screen of 411 by 891 dp over TestBackend. Signed-in tests call signIn before launch,
 * which saves tokens through this test's TokenManager. Waits go through await, click and
 * openDrawerItem: each polls for up to 15 s, and on timeout it reports every text on screen. The
 * theme test captures the decor view into bitmaps and measures pixel brightness. Other tests
 * change shared state before launch, such as the shadow network, the API URL system property or
 * the messages of a newly registered user.
 */
package org.bravorix.android.ui.navigation

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaRecorder
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import android.app.Application
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.core.di.NetworkModule
import org.bravorix.android.core.notifications.NotificationHelper.Companion.CHANNEL_LOCATION_TRACKING
import org.bravorix.android.core.network.AuthInterceptor
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.core.util.buildJsonObject
import org.bravorix.android.features.messenger.data.MessengerRepository
import org.bravorix.android.MainActivity
import org.bravorix.android.TestBackend
import org.bravorix.android.awaitUntil
import org.bravorix.android.TestBackend.PASSWORD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as its launcher starts it: MainActivity over the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppShellTest {
    /**
     * An empty rule starts no activity; launch() starts MainActivity through ActivityScenario, and
     * the rule finds its Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set only by launch(), so back() and shades() throw if called before a launch.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Runs after app but before tokens and api are built, so the backend is up before any client
     * exists.
     */
    init {
        TestBackend.start()
        // Robolectric's network has no internet capability until it is given one.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Attaches the capabilities to the current active network, so the app starts online unless
        // a test changes it, as offlineShowsTheBadge does.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    /**
     * Each signIn overwrites the session here, and both api and messenger send requests as that
     * user.
     */
    private val tokens = TokenManager(app)
    private val api = NetworkModule.provideApiService(
        NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient(AuthInterceptor(tokens)), NetworkModule.provideJson())
    )
    /**
     * Acts as whichever user signIn saved last, so one test can send a message as another rider.
     */
    private val messenger = MessengerRepository(api)

    /** Signs [username] in as the app does, so the next launch starts signed in. */
    private fun signIn(username: String = TestBackend.USERNAME): Int {
        // body()!! throws if the login fails, so a bad username ends the test at this point.
        val body = runBlocking { api.login(buildJsonObject("username" to username, "password" to PASSWORD)) }.body()!!
        tokens.saveTokens(body["token"]!!.jsonPrimitive.content, body["refresh_token"]!!.jsonPrimitive.content)
        // The user id is returned so another user can start a conversation with this one.
        return body["user"]!!.jsonObject["id"]!!.jsonPrimitive.int
    }

    private fun launch(uri: String? = null) {
        // With no uri the intent has no data, which is a plain launcher start; otherwise it is a
        // deep link.
        val intent = Intent(app, MainActivity::class.java).setData(uri?.let(Uri::parse))
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Up to 15 s. On timeout, every node's Text values are gathered and rethrown as an
     * AssertionError naming the matcher, so the failure shows what was actually visible.
     */
    private fun await(matcher: SemanticsMatcher) = try {
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        throw AssertionError("${matcher.description} not on screen: $texts", e)
    }

    private fun await(text: String) = await(hasText(text, substring = true))

    private fun click(matcher: SemanticsMatcher) {
        await(matcher)
        // Several nodes can match, such as a tab label and a screen title, so only the first is
        // clicked.
        compose.onAllNodes(matcher).onFirst().performClick()
    }

    private fun openDrawerItem(label: String) {
        click(hasContentDescription("Menu") and hasClickAction())
        // Lets the drawer finish opening before its entries are searched.
        compose.waitForIdle()
        await(hasText(label) and hasClickAction())
        val item = compose.onAllNodes(hasText(label) and hasClickAction()).onFirst()
        // runCatching ignores the failure that performScrollTo raises for an entry outside a
        // scrolling container.
        runCatching { item.performScrollTo() } // the drawer's entries scroll, its Log Out stays put
        item.performClick()
    }

    private fun back() {
        // Goes through the activity's back dispatcher on its own thread, the same path a system
        // back press takes.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun startsOnTheLoginScreenWithTheNotificationChannelsMade() {
        launch()
        await("Sign in to your account")
        // The channel exists right after launch, before any sign-in.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(CHANNEL_LOCATION_TRACKING))
    }

    @Test
    fun signingInWithAnEmptyFieldAsksForBoth() {
        launch()
        await("Sign in to your account")
        // Only the username is typed; the password stays empty.
        compose.onNode(hasText("Username or email")).performTextInput(TestBackend.USERNAME)
        click(hasText("Sign in") and hasClickAction())
        await("Please enter your username and password")
    }

    @Test
    fun signingInOpensTodayInTheShell() {
        launch()
        await("Sign in to your account")
        compose.onNode(hasText("Username or email")).performTextInput(TestBackend.USERNAME)
        compose.onNode(hasText("Password")).performTextInput(PASSWORD)
        click(hasText("Sign in") and hasClickAction())
        await(TODAY)
        click(hasContentDescription("Menu") and hasClickAction())
        // The drawer header shows the signed-in user's handle.
        await("@rider")
    }

    @Test
    fun everyTabAndDrawerEntryOpensItsScreen() {
        signIn()
        launch()
        await(TODAY)
        // Because of init's internet capabilities, no Offline badge is shown.
        assertEquals(0, compose.onAllNodes(hasContentDescription("Offline")).fetchSemanticsNodes().size)
        for ((tab, shows) in TABS) {
            // Matching both text and description picks the tab itself, not some other node with
            // the same word.
            click(hasText(tab) and hasContentDescription(tab) and hasClickAction())
            await(hasText(shows) or hasContentDescription(shows))
        }
        // These entries replace the shell's content, so no back step is needed between them.
        for ((entry, shows) in SHELL_ENTRIES) {
            openDrawerItem(entry)
            await(shows)
        }
        // These push a screen on top. back() returns, and the Menu button proves the shell is
        // showing again.
        for ((entry, shows) in PUSHED_ENTRIES) {
            openDrawerItem(entry)
            await(shows)
            back()
            await(hasContentDescription("Menu"))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun appearanceSettingChangesTheThemesColours() {
        signIn()
        launch()
        await(TODAY)
        openDrawerItem("App Settings")
        click(hasText("Light") and hasClickAction())
        // A mostly white screen averages close to 1, so a value above 0.6 means the light theme
        // has been applied.
        compose.waitUntil(5_000) { brightness() > 0.6 }
        // Light theme: some pixel of the ride title must be dark. After Dark, some pixel must be
        // bright.
        assertTrue(feedTextShades(RIDE).min() < 0.4)
        // feedTextShades left for the Feed tab, so the settings must be opened again.
        openDrawerItem("App Settings")
        click(hasText("Dark") and hasClickAction())
        compose.waitUntil(5_000) { brightness() < 0.3 }
        assertTrue(feedTextShades(RIDE).max() > 0.6)
    }

    /** The screen's mean brightness, 0 (black) to 1 (white). */
    private fun brightness() = shades().average()

    /** Back from the settings to the Feed tab: the brightness of each pixel of the card's uncoloured [text]. */
    private fun feedTextShades(text: String): List<Double> {
        // App Settings is a pushed screen, so back returns to the shell.
        back()
        click(hasText("Feed") and hasContentDescription("Feed") and hasClickAction())
        await(text)
        // The unmerged tree gives the text node's own bounds rather than the merged card's.
        return shades(compose.onAllNodes(hasText(text), useUnmergedTree = true).onFirst().fetchSemanticsNode().boundsInWindow)
    }

    /** The brightness, 0 (black) to 1 (white), of each pixel of the screen or of its [area]. */
    private fun shades(area: Rect? = null): List<Double> {
        // onActivity runs its block before returning, so shot is set by the time it is read below.
        lateinit var shot: Bitmap
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            // Crops to the area, truncating its float bounds: a left edge of 10.7 becomes column
            // 10.
            area?.let { shot = Bitmap.createBitmap(shot, it.left.toInt(), it.top.toInt(), it.width.toInt(), it.height.toInt()) }
        }
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        // 765 is 3 × 255. White (255, 255, 255) gives 1.0, black gives 0, and pure red (255, 0, 0)
        // gives about 0.33.
        return pixels.map { (Color.red(it) + Color.green(it) + Color.blue(it)) / 765.0 }
    }

    @Test
    fun drawerLinksOpenTheBrowser() {
        signIn()
        launch()
        await(TODAY)
        // nextStartedActivity takes one recorded intent off the queue, so each pass reads the
        // intent its own click started.
        val shadowApp = shadowOf(app)
        for ((entry, url) in LINKS) {
            openDrawerItem(entry)
            assertEquals(url, shadowApp.nextStartedActivity.data.toString())
        }
    }

    @Test
    fun logOutReturnsToTheLoginScreen() {
        signIn()
        launch()
        await(TODAY)
        openDrawerItem("Log Out")
        await("Sign in to your account")
        // Polls because clearing the tokens may finish after the login screen appears.
        awaitUntil { tokens.accessToken == null }
    }

    @Test
    fun aiCoachTopBarOpensTheSessionHistory() {
        signIn()
        launch()
        // No wait for Today first; click already waits up to 15 s for the tab.
        click(hasText("AI Coach") and hasContentDescription("AI Coach") and hasClickAction())
        click(hasContentDescription("Sessions") and hasClickAction())
        await(SESSIONS)
    }

    @Test
    fun offlineShowsTheBadge() {
        signIn()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clears the active network after init set it online and before launch, so the app starts
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch()
        await(hasContentDescription("Offline"))
    }

    @Test
    fun unreadMessagesShowOnTheDrawersMessagesEntry() {
        // nanoTime gives a unique name, so this reader starts with no messages.
        val name = "u" + System.nanoTime()
        runBlocking { api.register(buildJsonObject("username" to name, "email" to "$name@example.com", "password" to PASSWORD)) }
        // The id is kept. signIn then saves the other user's session, so messenger sends as that
        // user.
        val reader = signIn(name)
        signIn("anna")
        runBlocking {
            val conversation = messenger.createConversation(reader).getOrThrow()
            messenger.sendMessage(conversation.id, "Welcome to the club").getOrThrow()
        }
        // Switches back to the reader, so the app launches as the recipient.
        signIn(name)
        launch()
        await(TODAY)
        click(hasContentDescription("Menu") and hasClickAction())
        // The drawer entry must carry both its label and an unread count of 1. The Feed entry must
        // carry no such count.
        await(hasText("Messages") and hasText("1"))
        assertEquals(0, compose.onAllNodes(hasText("Feed") and hasText("1")).fetchSemanticsNodes().size)
    }

    @Test
    fun aNewerVersionAsksToUpdate() {
        val server = MockWebServer()
        // Only the version endpoint answers; every other request gets 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith("/mobile/version")) {
                    MockResponse().setBody("""{"version_code": 14, "version_name": "1.2.0"}""")
                } else {
                    MockResponse().setResponseCode(404)
                }
        }
        // The previous URL is restored in finally, even when the test fails.
        val stand = System.getProperty("bravorix.api.url")
        // Points the app's API at the mock server for this launch only.
        System.setProperty("bravorix.api.url", server.url("/api/").toString())
        try {
            // Tokens are saved directly because the mock answers login with 404.
            tokens.saveTokens("token", "refresh")
            launch()
            await("A new version (1.2.0) is available")
            click(hasText("Later") and hasClickAction())
            // After Later, the update dialog must close within 5 s.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Update Required")).fetchSemanticsNodes().isEmpty() }
        } finally {
            System.setProperty("bravorix.api.url", stand)
            server.shutdown()
        }
    }

    @Test
    fun notificationLinkOpensItsScreen() {
        signIn()
        // Looks the conversation up as the signed-in user; first throws if no chat has that name.
        val chat = runBlocking { messenger.getConversations().getOrThrow() }.first { it.name == "Anna Berg" }
        // The deep link carries the conversation id in its path.
        launch("bravorix://messenger/${chat.id}")
        await(TODAY)
        // Advances the Compose clock one second before looking for the chat's message.
        compose.mainClock.advanceTimeBy(1_000)
        await("Still on for Saturday?")
    }

    @Test
    fun stravaCallbackLinkConnectsStrava() {
        signIn()
        launch("bravorix://strava-callback?code=from-strava")
        await(TODAY)
        compose.waitUntil(5_000) {
            // Polls the profile through the test's own api until the backend reports Strava as
            // connected; a JSON true has content "true".
            runBlocking { api.getProfile() }.body()!!["strava_connected"]!!.jsonPrimitive.content == "true"
        }
    }

    @Test
    fun leavingTheShellReleasesARecorderWhoseStopFails() {
        // A device's recorder throws on stop when it has captured nothing yet.
        val recorder = object : MediaRecorder(app) { override fun stop() { throw IllegalStateException("stop failed") } }
        // dispose must still release the recorder even though stop throws.
        RecorderDisposable(mutableStateOf<MediaRecorder?>(recorder)).dispose()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
    }

    /**
     * Each pair maps a label the test taps to a text it expects on the screen that opens.
     */
    private companion object {
        const val TODAY = "Ask the coach"
        const val RIDE = "Morning loop"
        const val SESSIONS = "Coach sessions"
        val TABS = listOf("Calendar" to "Month", "AI Coach" to "I agree", "Rides" to "Upcoming", "Feed" to "New post", "Today" to TODAY)
        val SHELL_ENTRIES = listOf("Messages" to "Anna Berg", "Activities" to "Hill repeats", "Riding Analytics" to "Generate summary", "My Clubs" to "Morning Riders",
            "Blog" to "Search articles", "Profile" to "@rider  ·")
        val PUSHED_ENTRIES = listOf(
            "Edit Profile" to "Edit profile", "Athlete Profile" to "Performance Metrics", "Training Goals" to "Alpine sportive",
            "Connected Apps" to "Strava", "AI Coach Settings" to "Response style", "App Settings" to "Biometric app lock", "About" to "Club rides, training and coaching",
        )
        val LINKS = listOf(
            "Help & Support" to "https://www.ridehub.example/support",
            "Privacy Policy" to "https://www.ridehub.example/privacy-policy",
            "Terms of Service" to "https://www.ridehub.example/support",
        )
    }
}
