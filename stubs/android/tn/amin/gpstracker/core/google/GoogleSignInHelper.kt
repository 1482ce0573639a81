// Stand-in for the Google sign-in helper that the Connected Apps screen names (an outside package that
// is not available here). Google sign-in itself is not rebuilt: this only builds the sign-in options
// of the real play-services-auth library. The web client id that Google's ID tokens are issued for is
// the system property bravorix.google.web_client_id, with a plain default for this project.
package tn.amin.gpstracker.core.google

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

object GoogleSignInHelper {
    val webClientId: String?
        get() = System.getProperty("bravorix.google.web_client_id", "bravorix-web.apps.googleusercontent.com")

    /** Options asking for an ID token for [webClientId] and the account's e-mail address. */
    @Suppress("UNUSED_PARAMETER")
    fun getSignInOptions(context: Context, webClientId: String): GoogleSignInOptions =
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()
}
