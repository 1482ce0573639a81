/*
 * Renders the athlete profile screen for a navigation destination and wires its back action to pop
 * the top entry off the navigation controller's back stack.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.profile.ui.AthleteProfileScreen

internal class AthleteProfileComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AthleteProfileScreen(onBack = { navController.popBackStack() })
    }
}
