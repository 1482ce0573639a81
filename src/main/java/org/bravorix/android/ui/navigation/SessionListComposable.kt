package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.aicoach.ui.SessionListScreen

internal class SessionListComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Both callbacks pop this entry. Opening a session returns to the previous destination
        // rather than pushing a new one; the session is loaded into the chat's own view model,
        // which belongs to the "main" entry.
        val mainEntry = remember(backStackEntry) { navController.getBackStackEntry("main") }
        SessionListScreen(
            onBack = { navController.popBackStack() },
            onOpenSession = {
                navController.popBackStack()
            },
            viewModel = hiltViewModel(mainEntry),
        )
    }
}
