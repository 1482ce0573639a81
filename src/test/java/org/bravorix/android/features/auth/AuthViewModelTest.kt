/*
 * Checks AuthViewModel sign-in, registration, Google sign-in, password reset, session restore,
 * logout and token refresh against the backend. start() stands for a fresh app start, because each
 * call builds a new view model and waits for its session check. The tests steer outside conditions
 * to cover each path: the API URL property, the network state through AuthTestApp.online, and the
 * stored tokens. A TokenManager over the same app reads what was saved.
 */
package org.bravorix.android.features.auth

import android.content.Context
import android.util.Base64
import java.net.ServerSocket
import org.bravorix.android.TestBackend
import org.bravorix.android.awaitUntil
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.features.auth.ui.AuthViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {
    private val t = AuthTestApp()
    /**
     * Reads and writes the same stored tokens the app uses, so tests can seed or inspect them
     * directly.
     */
    private val tokens = TokenManager(t.app)

    /** A new start of the app: a fresh AuthViewModel that has finished its session check. */
    private fun start(): AuthViewModel = t.viewModel<AuthViewModel>().also { vm -> awaitUntil { !vm.isCheckingAuth.value } }

    /**
     * Waits for either outcome, so a failed sign-in also returns and its error can be checked.
     */
    private fun signedIn(username: String = TestBackend.USERNAME, password: String = TestBackend.PASSWORD) = start().apply {
        login(username, password)
        awaitUntil { isLoggedIn.value || error.value != null }
    }

    @Test
    fun signInThroughAuthRepositoryThenNextStartReadsProfileBack() {
        val vm = signedIn()
        assertTrue(vm.isLoggedIn.value)
        assertEquals("Alex", vm.currentUser.value?.firstName)

        val restarted = start()
        assertTrue(restarted.isLoggedIn.value)
        assertEquals(178, restarted.currentUser.value?.heightCm)
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStaysSignedOut() {
        val vm = signedIn(password = "wrong-password")
        assertFalse(vm.isLoggedIn.value)
        assertEquals("Invalid username or password", vm.error.value)
        assertFalse(tokens.isLoggedIn())
    }

    @Test
    fun anUnreachableServerShowsAConnectionProblem() {
        // The current API URL is saved in stand and restored in finally, so later tests reach the
        // backend again.
        val stand = System.getProperty("bravorix.api.url")
        // ServerSocket(0) takes a free port, and closing it at once leaves a port with nothing
        // listening, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("bravorix.api.url", "http://127.0.0.1:$closedPort/api/")
        try {
            val vm = signedIn()
            assertEquals("Connection problem. Check your internet connection and try again.", vm.error.value)
        } finally {
            System.setProperty("bravorix.api.url", stand)
        }
    }

    @Test
    fun registerSignsTheNewUserInAndATakenNameIsRefused() {
        val name = "u${System.nanoTime()}"
        val vm = start()
        // Registration is expected to sign the new user in and build the full name from the first
        // and last names.
        vm.register(name, "$name@example.com", "secret-123", "Ada", "Lovelace")
        awaitUntil { vm.isLoggedIn.value || vm.error.value != null }
        assertEquals("Ada Lovelace", vm.currentUser.value?.fullName)

        // Reusing the username with a different email is expected to fail on the username alone.
        vm.register(name, "other$name@example.com", "secret-123", "", "")
        awaitUntil { vm.error.value != null }
        assertEquals("Username is already taken", vm.error.value)
    }

    @Test
    fun googleAccountHasNoPasswordToResetButAPasswordAccountHas() {
        val email = "g${System.nanoTime()}@example.com"
        val vm = start()
        // idToken makes a token for a new email, so this creates and signs in a Google-linked
        // account.
        vm.handleGoogleSignIn(idToken(email))
        awaitUntil { vm.isLoggedIn.value || vm.error.value != null }
        assertEquals(true, vm.currentUser.value?.googleConnected)

        var google: Boolean? = null
        // The callback reports whether the account is Google-only. Starting from null lets the
        // poll know when it has run.
        vm.forgotPassword(email) { google = it }
        awaitUntil { google != null }
        assertTrue(google!! && vm.isGoogleAccount.value)

        google = null
        // The default user's email belongs to a password account, so the callback gives false and
        // no error is set.
        vm.forgotPassword("rider@example.com") { google = it }
        awaitUntil { google != null }
        assertFalse(google!! || vm.isGoogleAccount.value)
        assertNull(vm.error.value)
    }

    @Test
    fun restoreWithARejectedTokenSignsOut() {
        // The server will reject these tokens, so the session check on start is expected to end
        // signed out.
        tokens.saveTokens("stale-token", "stale-refresh")
        assertFalse(start().isLoggedIn.value)
    }

    @Test
    fun offlineRestoreUsesTheCachedUser() {
        signedIn()
        // Offline, the next start cannot reach the server and is expected to restore from the
        // cached user.
        t.online(false)
        val restarted = start()
        assertTrue(restarted.isLoggedIn.value)
        assertEquals("Alex", restarted.currentUser.value?.firstName)
    }

    @Test
    fun logoutClearsTokensAndTheCachedUser() {
        val vm = signedIn()
        vm.logout()
        awaitUntil { !vm.isLoggedIn.value && !tokens.isLoggedIn() }
        // -1 is the user id left after logout.
        assertEquals(-1, tokens.userId)

        // Even if a token were left behind, an offline start must not show the old account.
        tokens.saveTokens("left-behind", "left-behind")
        t.online(false)
        assertNull(start().currentUser.value)
    }

    @Test
    fun syncRefreshesAnOldToken() {
        signedIn()
        val old = tokens.accessToken
        // A last-refresh time of 0 makes the token look as old as possible, so the sync work must
        // refresh it.
        t.app.getSharedPreferences("auth_tokens", Context.MODE_PRIVATE).edit().putLong("last_refresh_at", 0).commit()

        t.app.component.connectivityObserver().enqueueSync()
        // The work waits for a connected network; each round reports the network as up again.
        awaitUntil(30_000) { t.online(true); tokens.accessToken != old }
        assertTrue(tokens.lastRefreshAt > 0)
        // A new start with the refreshed token must still be signed in.
        assertTrue(start().isLoggedIn.value)
    }

    /** An unsigned ID token of the shape Google issues, which the backend stand-in reads. */
    private fun idToken(email: String): String {
        // Base64url without padding or line breaks, the encoding of JWT parts.
        fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // The header, payload and a placeholder signature are joined by dots. alg none marks the
        // token as unsigned.
        return part("""{"alg":"none"}""") + "." + part("""{"email":"$email","sub":"$email","given_name":"Gia"}""") + ".sig"
    }
}
