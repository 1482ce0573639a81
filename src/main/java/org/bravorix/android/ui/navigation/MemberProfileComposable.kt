/*
 * Displays the member profile screen for a navigation destination; its navigate-back callback pops
 * the top back stack entry through the navigation controller passed at construction.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.athlete.ui.MemberProfileScreen

internal class MemberProfileComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        MemberProfileScreen(onNavigateBack = { navController.popBackStack() })
    }
}
