/*
 * Shows the club list as a destination. Tapping a club moves the shell controller to its feed tab,
 * and tapping a member opens that member's profile on the parent controller. The chosen club is
 * not passed on; only the feed route changes.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import org.bravorix.android.features.club.ui.ClubListScreen
import org.bravorix.android.features.club.ui.ClubViewModel

internal class ClubDestination(
    private val clubViewModel: ClubViewModel,
    private val shellNavController: NavHostController,
    private val parentNavController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        ClubListScreen(
            viewModel = clubViewModel,
            onClubClick = { club ->
                shellNavController.navigate("feed") {
                    // Pops back to the shell graph's start destination and saves the state of the
                    // entries it removes.
                    popUpTo(shellNavController.graph.findStartDestination().id) { saveState = true }
                    // Keeps a single feed entry when feed is already on top.
                    launchSingleTop = true
                    // Brings back any state saved earlier for feed instead of starting it fresh.
                    restoreState = true
                }
            },
            onNavigateToMemberProfile = { userId -> parentNavController.navigate("memberProfile/$userId") }
        )
    }
}
