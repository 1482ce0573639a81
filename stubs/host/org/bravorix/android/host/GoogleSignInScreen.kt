// Stand-in for Google's sign-in screen (play-services-auth's SignInHubActivity and the account chooser
// of Google Play services behind it), which Robolectric, the app's host, does not have. It is not
// rebuilt: pickAccount() is the user choosing a Google account on the screen that an activity started
// for a result. It gives back what the screen returns then: the signed-in account, carrying an ID token
// for the client id that the sign-in options asked for. The token is an unsigned JWT (header.claims.)
// with the claims a backend reads: iss, aud, sub, email and the names.
package org.bravorix.android.host

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

object GoogleSignInScreen {
    private const val HOUR_SECONDS = 3600L

    /** Answers the sign-in screen that [activity] started last with the account of [email]. */
    fun pickAccount(activity: Activity, email: String, givenName: String = "Google", familyName: String = "Rider") {
        val shadow = shadowOf(activity)
        val request = generateSequence { shadow.nextStartedActivityForResult }
            .lastOrNull { it.intent.component?.className == SignInHubActivity::class.java.name }
            ?: error("no Google sign-in screen was started")
        val options = request.intent.getBundleExtra("config")!!.getParcelable<SignInConfiguration>("config")!!.zba()
        val sub = "google-" + email.lowercase().hashCode().toUInt()
        val expires = System.currentTimeMillis() / 1000 + HOUR_SECONDS
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", options.serverClientId)
            .put("sub", sub).put("email", email).put("email_verified", true)
            .put("given_name", givenName).put("family_name", familyName).put("exp", expires)
        val idToken = listOf(JSONObject().put("alg", "none").put("typ", "JWT"), claims)
            .joinToString(".", postfix = ".") { base64Url(it.toString()) }
        val account = GoogleSignInAccount.zaa(sub, idToken, email, "$givenName $familyName", givenName, familyName,
            null, expires, sub, options.scopes.toSet())
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
    }

    private fun base64Url(text: String) =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
