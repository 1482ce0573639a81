/*
 * Shows the registration screen with the auth view model supplied at construction and a
 * navigate-back callback that pops the back stack.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.auth.ui.AuthViewModel
import org.bravorix.android.features.auth.ui.RegisterScreen

/**
 * The view model comes before the navigation controller here, so callers must pass arguments in
 * that order.
 */
internal class RegisterComposable(private val authViewModel: AuthViewModel, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        RegisterScreen(
            viewModel = authViewModel,
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
