/*
 * Checks TokenManager and AuthInterceptor together against a local server: with no tokens the user
 * is not logged in and requests carry no Authorization header, saved tokens add "Bearer access-1",
 * and clearAll returns to the empty state.
 */
package org.bravorix.android.core.network

import androidx.test.core.app.ApplicationProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val tokens = TokenManager(ApplicationProvider.getApplicationContext())

    @Test
    fun tokensAreKeptUntilClearedAndSentAsBearerHeader() {
        val server = MockWebServer().apply { start() }
        val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(tokens)).build()
        // One response is queued per call, so takeRequest returns exactly the request just sent;
        // closing the response frees the connection.
        fun authHeader(): String? {
            server.enqueue(MockResponse())
            client.newCall(Request.Builder().url(server.url("/")).build()).execute().close()
            return server.takeRequest().getHeader("Authorization")
        }

        assertFalse(tokens.isLoggedIn())
        assertNull(authHeader())

        tokens.saveTokens("access-1", "refresh-1")
        tokens.userId = 7
        assertTrue(tokens.isLoggedIn())
        assertEquals("refresh-1", tokens.refreshToken)
        // saveTokens also stamps the refresh time, so it is above zero after saving.
        assertTrue(tokens.lastRefreshAt > 0)
        assertEquals("Bearer access-1", authHeader())

        tokens.clearAll()
        assertFalse(tokens.isLoggedIn())
        // After clearing, userId reads back as -1 rather than the 7 set earlier.
        assertEquals(-1, tokens.userId)
        assertNull(authHeader())
        server.shutdown()
    }
}
