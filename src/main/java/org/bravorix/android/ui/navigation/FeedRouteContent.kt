/*
 * Shows the feed and maps each of its tap callbacks to a route on the parent controller, building
 * ids into the route string. Opening a post first writes the view model's current clubs and the
 * user id into FeedPostDetailNav, so the detail screen reads them from that shared holder rather
 * than from route arguments. Both values are snapshots taken at click time. With no signed-in user
 * the stored id falls back to 0.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import org.bravorix.android.features.auth.data.User
import org.bravorix.android.features.feed.ui.FeedPostDetailNav
import org.bravorix.android.features.feed.ui.FeedScreen
import org.bravorix.android.features.feed.ui.FeedViewModel

class FeedRouteContent(
    private val feedViewModel: FeedViewModel,
    private val parentNavController: NavHostController,
    private val currentUser: State<User?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onActivityClick = { id: Int ->
            parentNavController.navigate("activity_detail/$id")
        }
        // Hands the clubs and current user id to the post detail screen before opening it.
        val onPostClick = {
            FeedPostDetailNav.pendingClubs = feedViewModel.clubs.value
            FeedPostDetailNav.pendingUserId = currentUser.value?.id ?: 0
            parentNavController.navigate("feed_post_detail")
        }
        // Ride 7 opens "ride_story/7", in the same way that activity ids are appended above.
        val onRideStoryClick = { rideId: Int ->
            parentNavController.navigate("ride_story/$rideId")
        }
        // The member route is camel-cased, unlike the other routes here, so it must match the
        // registered name exactly; member 12 opens "memberProfile/12".
        val onMemberClick = { userId: Int ->
            parentNavController.navigate("memberProfile/$userId")
        }
        // The same view model instance backs both this screen and the clubs snapshot taken in
        // onPostClick.
        FeedScreen(
            feedViewModel = feedViewModel,
            onActivityClick = onActivityClick,
            onPostClick = onPostClick,
            onRideStoryClick = onRideStoryClick,
            onMemberClick = onMemberClick,
        )
    }
}
