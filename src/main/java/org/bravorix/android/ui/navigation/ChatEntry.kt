/*
 * Shows one conversation for a navigation entry: the id comes from the arguments, the connection
 * flag is fixed when the entry object is built, and back pops the back stack.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.messenger.ui.ChatScreen

/** A chat by its `conversationId` argument; the network state is passed to the screen. */
internal class ChatEntry(
    private val navController: NavHostController,
    private val isConnected: Boolean,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val conversationId = backStackEntry.arguments?.getInt("conversationId") ?: return
        // Kept across recompositions and rebuilt only when navController changes, so the screen
        // gets the same callback each time.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ChatScreen(
            conversationId = conversationId,
            onBack = onBack,
            isConnected = isConnected,
        )
    }
}
