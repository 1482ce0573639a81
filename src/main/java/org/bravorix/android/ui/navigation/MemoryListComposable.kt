/*
 * Shows the memory list screen as a navigation destination, giving it a back callback that pops
 * the current entry from the navigation controller's back stack.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.aicoach.ui.MemoryListScreen

internal class MemoryListComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        MemoryListScreen(onBack = { navController.popBackStack() })
    }
}
