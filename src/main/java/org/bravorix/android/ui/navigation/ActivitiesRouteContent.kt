/*
 * Renders the activities list and turns a tapped activity id into a navigation on the parent
 * controller, while the scope and entry arguments go unused.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import org.bravorix.android.features.feed.ui.ActivitiesScreen

class ActivitiesRouteContent(
    private val parentNavController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The id becomes a path segment, so activity 42 opens "activity_detail/42".
        val onActivityClick = { id: Int ->
            parentNavController.navigate("activity_detail/$id")
        }
        ActivitiesScreen(onActivityClick = onActivityClick)
    }
}
