/*
 * Shows the detail screen for one group ride. It reads the ride id from the back stack entry's
 * arguments and passes on the connectivity flag given when this entry was built.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.groupride.ui.GroupRideDetailScreen

class GroupRideDetailEntry(
    private val navController: NavHostController,
    private val isConnected: Boolean,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // With no argument bundle, nothing is drawn for this destination.
        val arguments = backStackEntry.arguments ?: return

        // Bundle.getInt returns 0 when the key is absent.
        val rideId = arguments.getInt("rideId")
        GroupRideDetailScreen(
            rideId = rideId,
            onBack = { navController.popBackStack() },
            isConnected = isConnected,
        )
    }
}
