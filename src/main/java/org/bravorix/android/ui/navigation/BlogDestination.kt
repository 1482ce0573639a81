/*
 * Shows the blog list as a navigation destination and turns a chosen article slug into a detail
 * route on the parent controller.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import org.bravorix.android.features.blog.ui.BlogListScreen

internal class BlogDestination(private val parentNavController: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        // The callback is passed by position, and a slug such as intro-ride becomes the route
        // article_detail/intro-ride.
        BlogListScreen(
            { slug -> parentNavController.navigate("article_detail/$slug") }
        )
    }
}
