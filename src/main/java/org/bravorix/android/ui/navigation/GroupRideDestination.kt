/*
 * Shows the group ride home screen as a destination and sends both its detail and create actions
 * to the parent controller.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import org.bravorix.android.features.groupride.ui.GroupRideHomeScreen

internal class GroupRideDestination(private val parentNavController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        // A ride id of 42 becomes group_ride_detail/42, and creating a ride always uses the fixed
        // route create_group_ride.
        GroupRideHomeScreen(
            onNavigateToRideDetail = { id -> parentNavController.navigate("group_ride_detail/$id") },
            onNavigateToCreateRide = { parentNavController.navigate("create_group_ride") }
        )
    }
}
