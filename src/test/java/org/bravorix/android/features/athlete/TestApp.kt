package org.bravorix.android.features.athlete

import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.Json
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
import org.bravorix.android.core.util.buildJsonObject
import org.bravorix.android.screenViewModel

/** The app as it starts under test: its own component, signed in against the backend stand-in. */
class TestApp {
    private val baseUrl = TestBackend.start()
    val app: BravoRixApplication = ApplicationProvider.getApplicationContext()

    /** Signs [username] in, or a newly registered user when null; returns the user's id. */
    fun signIn(username: String? = TestBackend.USERNAME): Int {
        val name = username ?: "u${System.nanoTime()}"
        val body = buildJsonObject("username" to name, "email" to "$name@example.com", "password" to TestBackend.PASSWORD)
        val request = Request.Builder().url(baseUrl + if (username == null) "auth/mobile/register" else "auth/mobile/login")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val json = OkHttpClient().newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
        val tokens = TokenManager(app)
        tokens.saveTokens(json["token"]!!.jsonPrimitive.content, json["refresh_token"]!!.jsonPrimitive.content)
        tokens.userId = json["user"]!!.jsonObject["id"]!!.jsonPrimitive.int
        return tokens.userId
    }

    /** The ViewModel hiltViewModel() gives a screen whose route carries [args]. */
    inline fun <reified T : ViewModel> viewModel(vararg args: Pair<String, Any?>): T = screenViewModel(*args)
}
