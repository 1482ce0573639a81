/*
 * Shows the profile screen as a destination. Its edit, settings and connected-apps actions map to
 * fixed routes on the parent controller, and the connection flag is passed through.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import org.bravorix.android.features.profile.ui.ProfileScreen

/**
 * isConnected is captured once at construction and is never read again, so each change in
 * connectivity needs a new ProfileDestination.
 */
internal class ProfileDestination(
    private val parentNavController: NavHostController,
    private val isConnected: Boolean
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        ProfileScreen(
            onNavigateToEditProfile = { parentNavController.navigate("edit_profile") },
            onNavigateToSettings = { parentNavController.navigate("settings_screen") },
            onNavigateToConnectedApps = { parentNavController.navigate("connected_apps_screen") },
            isConnected = isConnected
        )
    }
}
