/*
 * Builds the group-ride classes for tests the way the app's DI modules do, by calling the module
 * providers and generated factories directly against a TestBackend started for the kit. Every
 * ApiService the kit builds gets an AuthInterceptor over the same TokenManager that signIn writes
 * to. The view model getters return a new instance on each call, all sharing the kit's database,
 * DAOs and connectivity observer. awaitValue is the shared wait the tests use: it idles the main
 * looper and polls a StateFlow until its check passes.
 */
package org.bravorix.android.features.groupride

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.bravorix.android.TestBackend
import org.bravorix.android.core.di.DatabaseModule
import org.bravorix.android.core.di.HealthConnectModule
import org.bravorix.android.core.di.NetworkModule
import org.bravorix.android.core.health.HealthConnectRepository_Factory
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.network.AuthInterceptor
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.core.sync.ConnectivityObserver_Factory
import org.bravorix.android.core.sync.ImagePrefetchService_Factory
import org.bravorix.android.features.groupride.data.GroupRideRepository
import org.bravorix.android.features.groupride.data.GroupRideRepository_Factory
import org.bravorix.android.features.groupride.ui.CreateGroupRideViewModel_Factory
import org.bravorix.android.features.groupride.ui.GroupRideDetailViewModel_Factory
import org.bravorix.android.features.groupride.ui.GroupRideViewModel_Factory
import org.bravorix.android.features.groupride.viewmodel.LiveMapViewModel_Factory
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The group-ride classes wired as the app wires them, talking to the backend stand-in. */
class RideKit {
    val context: Context = ApplicationProvider.getApplicationContext()
    val tokens = TokenManager(context)
    /**
     * Properties are initialized top to bottom, so baseUrl must be set before api is built on the
     * next line.
     */
    private val baseUrl = TestBackend.start()
    val api = apiService()

    /** An ApiService at [baseUrl], as the app's network module builds it. */
    fun apiService(baseUrl: String = this.baseUrl): ApiService {
        // The URL is passed through the bravorix.api.url system property while the client is
        // built.
        System.setProperty("bravorix.api.url", baseUrl)
        try {
            return NetworkModule.provideApiService(NetworkModule.provideRetrofit(
                NetworkModule.provideOkHttpClient(AuthInterceptor(tokens)), NetworkModule.provideJson()))
        } finally {
            // Restores the kit's own URL even if building fails, so later builds are not pointed
            // at a proxy or a closed port.
            System.setProperty("bravorix.api.url", this.baseUrl)
        }
    }
    val db = DatabaseModule.provideAppDatabase(context)
    val rideDao = DatabaseModule.provideGroupRideDao(db)
    val pendingDao = DatabaseModule.providePendingOperationDao(db)
    /**
     * The connectivity observer needs an image prefetch service, which is built from the same
     * database's feed DAO.
     */
    val connectivity = ConnectivityObserver_Factory.newInstance(
        context,
        ImagePrefetchService_Factory.newInstance(DatabaseModule.provideFeedDao(db), NetworkModule.provideImageLoader(context), context),
    )
    /**
     * The default repository that detailViewModel and the list and create view models share unless
     * a test passes its own.
     */
    val repository = GroupRideRepository_Factory.newInstance(api)

    /**
     * Placed after context is set; each kit starts online.
     */
    init { setOnline(true) }

    /** Sets whether the device's active network reaches the internet. */
    fun setOnline(connected: Boolean) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Fresh capabilities with nothing set, so going offline just leaves out the INTERNET
        // capability.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (connected) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Replaces the capabilities of whatever network the shadow reports as active.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun listViewModel() = GroupRideViewModel_Factory.newInstance(repository, rideDao, connectivity, pendingDao)
    fun createViewModel() = CreateGroupRideViewModel_Factory.newInstance(repository)
    fun liveMapViewModel() = LiveMapViewModel_Factory.newInstance(api)
    /**
     * The ride id reaches the detail view model through its SavedStateHandle under the key
     * "rideId". A test can pass another repository to change what the network does.
     */
    fun detailViewModel(rideId: Int, repository: GroupRideRepository = this.repository) = GroupRideDetailViewModel_Factory.newInstance(
        repository, tokens, rideDao, connectivity,
        HealthConnectRepository_Factory.newInstance(HealthConnectModule.provideHealthConnectService(context)),
        pendingDao, SavedStateHandle(mapOf("rideId" to rideId)),
    )

    /** Logs in as the seeded rider, or registers a fresh user; returns the user id. */
    fun signIn(fresh: Boolean = false): Int = runBlocking {
        // A fresh user is "r" plus the first eight characters of a random UUID, so each call
        // registers a new account.
        val name = if (fresh) "r" + UUID.randomUUID().toString().take(8) else TestBackend.USERNAME
        val body = buildJsonObject {
            put("username", name); put("password", TestBackend.PASSWORD); put("email", "$name@example.com")
        }
        // `!!` fails the test if register or login returns no body.
        val reply = (if (fresh) api.register(body) else api.login(body)).body()!!
        tokens.saveTokens(reply["token"]!!.jsonPrimitive.content, reply["refresh_token"]!!.jsonPrimitive.content)
        // Stores the id on the TokenManager as the current user and returns it.
        reply["user"]!!.jsonObject["id"]!!.jsonPrimitive.int.also { tokens.userId = it }
    }
}

/** Runs the main looper until the flow's value passes [check], as the screen would see it. */
fun <T> StateFlow<T>.awaitValue(timeoutMs: Long = 10_000, check: (T) -> Boolean): T {
    // Deadline in wall-clock milliseconds, ten seconds by default.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs the work queued on the main looper, so main-thread updates to the flow happen
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        if (check(value)) return value
        // The timeout error includes the last value seen, to show how far the flow got.
        if (System.currentTimeMillis() > end) throw AssertionError("timed out, last value: $value")
        // The pause lets background work move on between checks.
        Thread.sleep(20)
    }
}
