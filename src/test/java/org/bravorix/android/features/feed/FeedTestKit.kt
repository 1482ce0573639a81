/*
 * Connects tests to the app running against TestBackend. Construction starts the backend and
 * builds ApiService through NetworkModule with an AuthInterceptor on the kit's own TokenManager.
 * It then marks the network online in Robolectric's ConnectivityManager. The sign-in helpers call
 * login or register on that api and store the returned tokens and user id in the TokenManager, so
 * later api calls carry them. Repositories are built fresh from the same api on each access, while
 * view models come from screenViewModel.
 */
package org.bravorix.android.features.feed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.BravoRixApplication
import org.bravorix.android.TestBackend
import org.bravorix.android.core.database.AppDatabase
import org.bravorix.android.core.di.DatabaseModule
import org.bravorix.android.core.di.NetworkModule
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.network.AuthInterceptor
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.features.feed.data.FeedRepository
import org.bravorix.android.features.feed.data.FeedRepository_Factory
import org.bravorix.android.features.feed.ui.FeedViewModel
import org.bravorix.android.features.groupride.data.GroupRideRepository
import org.bravorix.android.features.groupride.data.GroupRideRepository_Factory
import org.bravorix.android.screenViewModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app under test against the backend stand-in: view models from the app's component, and the
 * feed's own classes built from the app's modules and committed factories.
 */
class FeedTestKit {
    /**
     * Under Robolectric this is the test's application instance, cast to the app's own class.
     */
    val app: BravoRixApplication = ApplicationProvider.getApplicationContext()
    val context: Context = app
    val tokens = TokenManager(context)
    /**
     * This is assigned in init only after TestBackend.start, so the backend is up before any call
     * is made.
     */
    val api: ApiService

    init {
        TestBackend.start()
        api = NetworkModule.provideApiService(
            NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient(AuthInterceptor(tokens)), NetworkModule.provideJson())
        )
        // Every kit starts with the network reported as online, whatever state the last test left.
        online(true)
    }

    /**
     * The database is opened only on first use, so tests that never touch the queue don't open it.
     */
    val db: AppDatabase by lazy { DatabaseModule.provideAppDatabase(context) }
    /**
     * The getter builds a new repository on each access, all sharing one api and its tokens.
     */
    val feedRepository: FeedRepository get() = FeedRepository_Factory.newInstance(api)
    val groupRideRepository: GroupRideRepository get() = GroupRideRepository_Factory.newInstance(api)

    fun feedViewModel(): FeedViewModel = viewModel()

    /** The view model hiltViewModel() gives a screen. */
    inline fun <reified T : ViewModel> viewModel(): T = screenViewModel()

    /** Signs in as the seeded rider. */
    fun signInRider() = keep(runBlocking {
        // body()!! throws if the login answer has no body, failing the test at sign-in.
        api.login(body("username" to TestBackend.USERNAME, "password" to TestBackend.PASSWORD)).body()!!
    })

    /** Registers a new user who runs a club of their own, so they have a club feed. Returns the club id. */
    fun signInNewClubOwner(): Int {
        // The name is "u" plus the first eight UUID characters. The club short name takes its
        // first six, for example "u1a2b3c4" gives "u1a2b3".
        val name = "u" + UUID.randomUUID().toString().take(8)
        keep(runBlocking { api.register(body("username" to name, "email" to "$name@example.com", "password" to "password123")).body()!! })
        return createClub("Club $name", name.take(6))
    }

    /** Creates a club the signed-in user runs. Returns its id. */
    fun createClub(name: String, shortName: String): Int = runBlocking {
        // This reads club.id from the response. Any missing field throws before an id is returned.
        api.createClub(body("name" to name, "short_name" to shortName)).body()!!["club"]!!.jsonObject["id"]!!.jsonPrimitive.int
    }

    /** Turns the device's network on or off as ConnectivityManager reports it. */
    fun online(on: Boolean) {
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        cm.setDefaultNetworkActive(on)
        // When switched off, the capabilities stay empty. When on, they carry INTERNET and
        // VALIDATED.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // For each network, the capabilities are set and every registered callback hears the
        // change followed by onAvailable or onLost. Code that listens through ConnectivityManager
        // callbacks therefore sees the switch.
        context.getSystemService(ConnectivityManager::class.java)!!.allNetworks.forEach { network ->
            cm.setNetworkCapabilities(network, caps)
            cm.networkCallbacks.forEach {
                it.onCapabilitiesChanged(network, caps)
                if (on) it.onAvailable(network) else it.onLost(network)
            }
        }
    }

    private fun keep(auth: JsonObject) {
        // The auth response must carry token, refresh_token and user.id; a missing one throws.
        tokens.saveTokens(auth["token"]!!.jsonPrimitive.content, auth["refresh_token"]!!.jsonPrimitive.content)
        tokens.userId = auth["user"]!!.jsonObject["id"]!!.jsonPrimitive.int
    }

    /**
     * Every value is sent as a JSON string, including passwords and names.
     */
    private fun body(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { it.first to JsonPrimitive(it.second) })
}
