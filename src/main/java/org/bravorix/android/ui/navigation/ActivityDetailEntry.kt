/*
 * Shows the activity detail screen for one navigation entry, reading the activity id from the
 * entry's arguments and giving the screen a back callback that pops the back stack.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.feed.ui.ActivityDetailScreen

/** Activity detail: the id from the arguments, back through popBackStack. */
internal class ActivityDetailEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Draws nothing when the entry has no arguments bundle.
        val activityId = backStackEntry.arguments?.getInt("activityId") ?: return
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ActivityDetailScreen(activityId = activityId, onBack = onBack)
    }
}
