package org.bravorix.android.features.auth

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import org.bravorix.android.BravoRixApplication
import org.bravorix.android.TestBackend
import org.bravorix.android.screenViewModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app under test: its own component, talking to the backend stand-in, online by default. */
class AuthTestApp {
    val baseUrl = TestBackend.start()

    init {
        online(true)
    }

    val app: BravoRixApplication = ApplicationProvider.getApplicationContext()

    /** A new ViewModel as hiltViewModel() builds it for a screen (a new one each call, like a new start). */
    inline fun <reified T : ViewModel> viewModel(): T = screenViewModel()

    /** Sets whether the active network reports internet access, which the app checks before calls. */
    fun online(connected: Boolean) {
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (connected) {
            listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED,
                NET_CAPABILITY_NOT_VPN).forEach { shadowOf(caps).addCapability(it) }
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Tell the registered listeners (WorkManager's network constraint among them), as the system would.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }
}
