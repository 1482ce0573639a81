package org.bravorix.android.features.today

import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.TestBackend
import org.bravorix.android.core.di.NetworkModule
import org.bravorix.android.core.network.AuthInterceptor
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.core.util.buildJsonObject
import org.bravorix.android.screenViewModel

/**
 * The app talking to the backend stand-in: view models come from the app's component the way
 * hiltViewModel() gets them; sign-in and test data go through the app's own network classes.
 */
class SignedInApp {
    init {
        TestBackend.start()
    }

    // Shares its stored session with the component's TokenManager.
    val tokens = TokenManager(ApplicationProvider.getApplicationContext())
    val interceptor = AuthInterceptor(tokens)
    val client = NetworkModule.provideOkHttpClient(interceptor)
    val api = NetworkModule.provideApiService(NetworkModule.provideRetrofit(client, NetworkModule.provideJson()))

    /** A new instance of [T], as a screen opened now would get it. */
    inline fun <reified T : ViewModel> viewModel(): T = screenViewModel()

    data class Account(val userId: Int, val token: String, val refresh: String)

    fun login(username: String = TestBackend.USERNAME): Account =
        account(runBlocking { api.login(buildJsonObject("username" to username, "password" to TestBackend.PASSWORD)) }.body()!!)

    /** A new user, for tests that change state. */
    fun register(): Account {
        val name = "u" + System.nanoTime()
        val body = buildJsonObject("username" to name, "email" to "$name@example.com", "password" to TestBackend.PASSWORD)
        return account(runBlocking { api.register(body) }.body()!!)
    }

    /** Makes [account] the signed-in user of every following request. */
    fun use(account: Account): Account = account.also {
        tokens.saveTokens(it.token, it.refresh)
        tokens.userId = it.userId
    }

    private fun account(json: JsonObject) = Account(
        json["user"]!!.jsonObject["id"]!!.jsonPrimitive.int,
        json["token"]!!.jsonPrimitive.content,
        json["refresh_token"]!!.jsonPrimitive.content,
    )
}
