/*
 * Shows the feed's ride story detail screen. It takes the ride id from the back stack entry's
 * arguments and pops the stack on back.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.feed.ui.RideStoryDetailScreen

class RideStoryEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing argument bundle leaves this destination empty.
        val arguments = backStackEntry.arguments ?: return

        // Bundle.getInt yields 0 if no rideId was passed.
        val rideId = arguments.getInt("rideId")
        RideStoryDetailScreen(
            rideId = rideId,
            onBack = { navController.popBackStack() },
        )
    }
}
