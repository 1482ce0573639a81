/*
 * Displays the profile editing screen as a navigation destination, with its back callback popping
 * the top entry from the navigation controller's back stack to leave the screen.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.profile.ui.EditProfileScreen

internal class EditProfileComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        EditProfileScreen(onBack = { navController.popBackStack() })
    }
}
