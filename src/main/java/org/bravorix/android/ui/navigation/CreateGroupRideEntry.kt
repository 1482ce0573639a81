/*
 * Shows the group ride creation screen for a navigation destination. Its back action pops the
 * stack, and its creation callback swaps this screen for the new ride's detail route.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.groupride.ui.CreateGroupRideScreen

class CreateGroupRideEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // Popping before navigating keeps the creation form out of the history, so Back from the
        // detail screen skips it. The id is placed straight into the route, so 42 gives
        // group_ride_detail/42.
        CreateGroupRideScreen(
            onBack = { navController.popBackStack() },
            onCreated = { rideId ->
                // Replace the creation screen with the new ride's detail screen
                navController.popBackStack()
                navController.navigate("group_ride_detail/$rideId")
            },
        )
    }
}
