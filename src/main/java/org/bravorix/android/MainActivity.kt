package org.bravorix.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.internal.GeneratedComponentManager
import org.bravorix.android.features.auth.ui.AuthViewModel
import org.bravorix.android.ui.navigation.NavGraph
import org.bravorix.android.ui.theme.BravoRixTheme

/**
 * The app's only activity: it hosts the navigation graph, and its component hands hiltViewModel()
 * the app's ViewModels. A tapped notification's URI becomes the pending deep link, at launch and
 * when the activity is already running; Strava's bravorix://strava-callback?code=… link completes
 * the Strava connection.
 */
class MainActivity : ComponentActivity(), GeneratedComponentManager<Any> {

    private val component by lazy { (application as BravoRixApplication).component }
    private val activityComponent by lazy { component.activityComponent() }
    private val authViewModel: AuthViewModel by viewModels()
    private val pendingDeepLink = mutableStateOf<DeepLinkTarget?>(null)

    override fun generatedComponent(): Any = activityComponent

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = HiltViewModelFactory.createInternal(this, super.defaultViewModelProviderFactory)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingDeepLink.value = DeepLinkTarget.from(intent?.data)
        handleStravaCallback(intent?.data)
        // Building the notification helper creates the notification channels, the location-tracking
        // service's among them, before anything posts to them.
        component.notificationHelper()
        val connectivityObserver = component.connectivityObserver()
        val preferences = component.preferencesManager()
        setContent {
            val isLoggedIn by authViewModel.isLoggedIn.collectAsState()
            val isCheckingAuth by authViewModel.isCheckingAuth.collectAsState()
            val isConnected by connectivityObserver.isConnected.collectAsState()
            // The Appearance setting: "system" follows the device, "light" and "dark" are fixed.
            val darkMode by preferences.darkMode.collectAsState(initial = "dark")
            BravoRixTheme(darkTheme = darkMode == "dark" || darkMode == "system" && isSystemInDarkTheme()) {
                NavGraph(isLoggedIn, isCheckingAuth, authViewModel, isConnected, pendingDeepLink)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        DeepLinkTarget.from(intent.data)?.let { pendingDeepLink.value = it }
        handleStravaCallback(intent.data)
    }

    private fun handleStravaCallback(uri: Uri?) {
        if (uri?.scheme == "bravorix" && uri.host == "strava-callback") {
            uri.getQueryParameter("code")?.let(authViewModel::handleStravaCallback)
        }
    }
}
