/*
 * Shows the Today screen with two controllers. Group ride taps push a detail route onto the parent
 * controller. Tab requests switch destinations inside the shell controller instead.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import org.bravorix.android.features.today.ui.TodayScreen

class TodayRouteContent(
    private val parentNavController: NavHostController,
    private val shellNavController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Group ride 3 opens "group_ride_detail/3" above the shell.
        val onGroupRideClick = { id: Int ->
            parentNavController.navigate("group_ride_detail/$id")
        }
        // Switches shell tabs, keeping one copy of each tab and restoring its saved state.
        val onTabNavigate = { route: String ->
            shellNavController.navigate(route) {
                // Popping to the shell graph's start destination keeps the tab back stack shallow,
                // so back from any tab returns to the start tab, and saveState stores the popped
                // tabs' state for restoreState to bring back.
                popUpTo(shellNavController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
        TodayScreen(
            onGroupRideClick = onGroupRideClick,
            onTabNavigate = onTabNavigate,
        )
    }
}
