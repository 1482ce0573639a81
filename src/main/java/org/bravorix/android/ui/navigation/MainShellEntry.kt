/*
 * Builds the main shell for its navigation entry, passing along the auth view model, the top-level
 * nav controller as the shell's parent controller, and a connection flag fixed when this entry
 * object is created.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.auth.ui.AuthViewModel

/** The main screen: [MainShell]. */
internal class MainShellEntry(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController,
    private val isConnected: Boolean,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MainShell(
            authViewModel = authViewModel,
            parentNavController = navController,
            isConnected = isConnected,
        )
    }
}
