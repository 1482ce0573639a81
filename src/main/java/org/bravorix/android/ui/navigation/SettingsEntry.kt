/*
 * Shows the profile settings screen and maps its three actions to navigation. Back pops the stack,
 * and the connected apps and about actions push fixed routes on top of settings.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.profile.ui.SettingsScreen

class SettingsEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // Routes are plain strings, so each must match a destination registered on the same
        // controller.
        SettingsScreen(
            onBack = { navController.popBackStack() },
            onConnectedApps = {
                navController.navigate("connected_apps_screen")
            },
            onAbout = {
                navController.navigate("about_screen")
            },
        )
    }
}
