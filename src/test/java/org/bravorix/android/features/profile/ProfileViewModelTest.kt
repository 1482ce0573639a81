/*
 * Tests ProfileViewModel against the app's test backend, with sessions created through
 * AuthViewModel as a user would sign in. Each test signs in first, then builds a ProfileViewModel
 * and uses it only after its user has loaded. Building a second ProfileViewModel checks what the
 * server stored rather than local state. Plain OkHttp calls read the served picture and the device
 * tokens directly.
 */
package org.bravorix.android.features.profile

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.bravorix.android.awaitUntil
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.features.auth.AuthTestApp
import org.bravorix.android.features.auth.ui.AuthViewModel
import org.bravorix.android.features.profile.ui.ProfileViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileViewModelTest {
    private val t = AuthTestApp()

    /** Signs a user in through the app (a newly registered one when [username] is null). */
    private fun signIn(username: String? = null): AuthViewModel = t.viewModel<AuthViewModel>().apply {
        awaitUntil { !isCheckingAuth.value }
        // rider is a user the backend already knows, with clubs of its own. Otherwise a new user
        // is registered under a name made unique by time.
        if (username != null) login(username, "password123")
        else "u${System.nanoTime()}".let { register(it, "$it@example.com", "password123", "Sam", "Stone") }
        awaitUntil { isLoggedIn.value }
    }

    /**
     * Returns only after the user has loaded, so tests can read user.value directly.
     */
    private fun profile(): ProfileViewModel = t.viewModel<ProfileViewModel>().also { vm -> awaitUntil { vm.user.value != null } }

    @Test
    fun profileShowsTheUserAndTheirClubs() {
        signIn("rider")
        val vm = profile()
        assertEquals("Alex Rider", vm.user.value?.fullName)
        awaitUntil { vm.clubs.value.isNotEmpty() }
        assertTrue(vm.clubs.value.any { it.name == "Morning Riders" })
    }

    @Test
    fun editedProfileIsSavedAndAChangedLanguageKeepsTheOtherFields() {
        signIn()
        val vm = profile()
        vm.updateProfile("Sam", "Stone", "NL", 70.5, "female", "gravel", "en", 172, 18.5, "1990-04-01")
        // Either outcome ends the wait, and the saved fields are checked after the reload below.
        awaitUntil { vm.saveSuccess.value || vm.error.value != null }

        // Changing only the language must not reset the fields saved just before.
        vm.updateLanguage("fr")
        awaitUntil { vm.user.value?.language == "fr" }
        // A fresh view model reads the profile back from the server.
        val saved = profile().user.value!!
        assertEquals("fr", saved.language)
        assertEquals(listOf<Any?>("NL", 70.5, 172, 18.5, "1990-04-01"),
            listOf(saved.nationality, saved.weight, saved.heightCm, saved.bodyFat, saved.dateOfBirth))
    }

    @Test
    fun pictureIsUploadedServedBackAndDeleted() {
        signIn()
        val vm = profile()
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        vm.uploadProfilePicture(bytes)
        awaitUntil { vm.user.value?.profilePicture != null }
        // The picture URL is fetched without credentials and must serve the uploaded bytes
        // unchanged.
        val served = OkHttpClient().newCall(Request.Builder().url(vm.user.value!!.profilePicture!!).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)

        vm.deleteProfilePicture()
        awaitUntil { vm.user.value?.profilePicture == null }
    }

    @Test
    fun passwordChangeNeedsTheCurrentPassword() {
        val auth = signIn()
        val name = auth.currentUser.value!!.username
        val vm = profile()
        vm.changePassword("not-my-password", "new-password-1")
        awaitUntil { vm.error.value != null }
        // A wrong current password is refused with the server's message.
        assertEquals("Current password is incorrect", vm.error.value)

        vm.changePassword("password123", "new-password-1")
        // The earlier error has to disappear once the correct password is accepted.
        awaitUntil { vm.error.value == null }
        // A fresh AuthViewModel logs in with the new password, which proves the change reached the
        // server.
        val again = t.viewModel<AuthViewModel>().apply { awaitUntil { !isCheckingAuth.value }; login(name, "new-password-1") }
        awaitUntil { again.isLoggedIn.value || again.error.value != null }
        assertTrue(again.isLoggedIn.value)
    }

    @Test
    fun defaultVoiceClubsAreStoredOnTheServer() {
        signIn("rider")
        val vm = profile()
        awaitUntil { vm.clubs.value.isNotEmpty() }
        val ids = vm.clubs.value.map { it.id }
        vm.setDefaultVoiceClubs(ids)
        // A new view model loads the choice from the server, so matching ids prove it was stored
        // there.
        val reloaded = profile()
        awaitUntil { reloaded.defaultVoiceClubIds.value == ids }
    }

    @Test
    fun notificationsOnRegisterTheDeviceTokenAndOffUnregisterIt() {
        signIn()
        val vm = profile()
        vm.enableNotifications()
        // Enabling registers exactly one token for the user, and disabling removes it again.
        awaitUntil { deviceTokens().size == 1 }
        vm.disableNotifications()
        awaitUntil { deviceTokens().isEmpty() }
    }

    /** The device tokens the stand-in holds for the signed-in user. */
    private fun deviceTokens(): List<String> {
        // Authorised with the access token that the app stored at sign-in.
        val request = Request.Builder().url(t.baseUrl + "notifications/devices")
            .header("Authorization", "Bearer ${TokenManager(t.app).accessToken}").build()
        val json = OkHttpClient().newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
        return json["tokens"]!!.jsonArray.map { it.jsonPrimitive.content }
    }

    @Test
    fun stravaCallbackConnectsAndDisconnectRemovesTheLink() {
        val auth = signIn()
        // The callback code alone must be enough to set stravaConnected on the current user.
        auth.handleStravaCallback("code-from-strava")
        awaitUntil { auth.currentUser.value?.stravaConnected == true }

        val vm = profile()
        assertTrue(vm.user.value!!.stravaConnected)
        vm.disconnectStrava()
        awaitUntil { vm.user.value?.stravaConnected == false }
    }
}
