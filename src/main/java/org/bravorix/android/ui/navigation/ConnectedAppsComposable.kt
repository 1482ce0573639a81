/*
 * Shows the connected apps screen, handing it the auth view model given at construction and a back
 * action that pops the back stack.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.auth.ui.AuthViewModel
import org.bravorix.android.features.profile.ui.ConnectedAppsScreen

internal class ConnectedAppsComposable(private val navController: NavHostController, private val authViewModel: AuthViewModel) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ConnectedAppsScreen(
            onBack = { navController.popBackStack() },
            authViewModel,
        )
    }
}
