/*
 * Shows the athlete dashboard as a navigation destination and sends its profile request to the
 * parent navigation controller.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import org.bravorix.android.features.athlete.ui.AthleteDashboardScreen

internal class AthleteDestination(private val parentNavController: NavHostController) {
    /**
     * Callable only with an AnimatedContentScope receiver; the body uses neither that scope nor
     * the back stack entry, and the profile route is always the fixed athlete_profile.
     */
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        AthleteDashboardScreen(
            onNavigateToProfile = { parentNavController.navigate("athlete_profile") }
        )
    }
}
