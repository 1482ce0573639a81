package org.bravorix.android.features.messenger

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bravorix.android.BravoRixApplication
import org.bravorix.android.TestBackend
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.screenViewModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app under test with its own component, against the backend stand-in, plus other users' direct calls. */
class ChatKit {
    val baseUrl = TestBackend.start()
    val app: BravoRixApplication = ApplicationProvider.getApplicationContext()
    private val http = OkHttpClient()

    data class User(val id: Int, val token: String, val refresh: String)

    /** A newly registered user; the app's session is not touched. */
    fun newUser(): User {
        val name = "u" + System.nanoTime()
        val json = call(null, "POST", "auth/mobile/register", """{"username":"$name","email":"$name@example.com","password":"${TestBackend.PASSWORD}"}""")
        return User(json["user"]!!.jsonObject["id"]!!.jsonPrimitive.int, json["token"]!!.jsonPrimitive.content, json["refresh_token"]!!.jsonPrimitive.content)
    }

    /** Makes [user] the app's signed-in user. */
    fun signIn(user: User): User = user.also {
        TokenManager(app).apply { saveTokens(it.token, it.refresh); userId = it.id }
    }

    /** One API request as [user] (or anonymous), straight to the stand-in; the JSON answer. */
    fun call(user: User?, method: String, path: String, body: String? = null): JsonObject {
        val request = Request.Builder().url(baseUrl + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { user?.let { header("Authorization", "Bearer ${it.token}") } }
            .build()
        return http.newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    /** The bytes the stand-in serves at [url]. */
    fun download(url: String): ByteArray = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /** The ViewModel hiltViewModel() gives a screen, built by the app's component. */
    inline fun <reified T : ViewModel> viewModel(): T = screenViewModel()

    /** Sets whether the active network has internet access, telling the registered callbacks as the system would. */
    fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach {
            it.onCapabilitiesChanged(cm.activeNetwork!!, caps)
            if (on) it.onAvailable(cm.activeNetwork!!) else it.onLost(cm.activeNetwork!!)
        }
    }

    init {
        online(true)
    }
}


/** Lets the view models' timers (polling, timeouts) see [seconds] pass. */
fun advanceClock(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
