/*
 * Shows the chat settings screen as a navigation destination; pressing back pops the top entry
 * from the held navigation controller's back stack, returning to the previous destination.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.aicoach.ui.ChatSettingsScreen

internal class ChatSettingsComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ChatSettingsScreen(onBack = { navController.popBackStack() })
    }
}
