/*
 * Shows a feed post whose data comes from the shared FeedPostDetailNav holder rather than from
 * route arguments; the item, user id and clubs are read once on first composition, so later writes
 * to the holder do not change this screen.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.feed.ui.FeedPostDetailNav
import org.bravorix.android.features.feed.ui.FeedPostDetailScreen

/** A feed post from [FeedPostDetailNav]; leaving the screen clears pendingItem. */
internal class FeedPostDetailEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val item = remember { FeedPostDetailNav.pendingItem }
        val userId = remember { FeedPostDetailNav.pendingUserId }
        val clubs = remember { FeedPostDetailNav.pendingClubs }
        // When this entry leaves composition only pendingItem is reset; the user id and clubs stay
        // in the holder.
        DisposableEffect(Unit) {
            onDispose { FeedPostDetailNav.pendingItem = null }
        }
        // With no pending item nothing is drawn.
        if (item != null) {
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            // Club changes are written back as one pair in pendingClubsUpdate, e.g. post 7 with
            // clubs [1, 2] becomes 7 to [1, 2], replacing any earlier value.
            FeedPostDetailScreen(
                item = item,
                onBack = onBack,
                currentUserId = userId,
                userClubs = clubs,
                onUserClubsUpdate = { postId, clubIds ->
                    FeedPostDetailNav.pendingClubsUpdate = postId to clubIds
                },
            )
        }
    }
}
