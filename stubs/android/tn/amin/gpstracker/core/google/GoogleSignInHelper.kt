// Stand-in for the Google sign-in helper that the Connected Apps screen names (an outside package that
// is not available here). Google sign-in itself is not rebuilt: this only builds the sign-in options
// of the real play-services-auth library. No web client id ships with the app, so webClientId is null
// unless the system property bravorix.google.web_client_id is set, and then the Connect button does
// nothing.
package tn.amin.gpstracker.core.google

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

object GoogleSignInHelper {
    val webClientId: String?
        get() = System.getProperty("bravorix.google.web_client_id")

    /** Options asking for an ID token for [webClientId] and the account's e-mail address. */
    @Suppress("UNUSED_PARAMETER")
    fun getSignInOptions(context: Context, webClientId: String): GoogleSignInOptions =
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()
}
