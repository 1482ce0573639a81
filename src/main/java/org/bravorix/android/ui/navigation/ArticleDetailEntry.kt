/*
 * Shows a blog article for a navigation entry, taking its slug from the arguments and giving the
 * screen a back callback that pops the back stack.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.blog.ui.ArticleDetailScreen

/** A blog article by its `slug` argument. */
internal class ArticleDetailEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Returns without drawing when there is no arguments bundle or no slug string in it.
        val slug = backStackEntry.arguments?.getString("slug") ?: return
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ArticleDetailScreen(slug = slug, onBack = onBack)
    }
}
