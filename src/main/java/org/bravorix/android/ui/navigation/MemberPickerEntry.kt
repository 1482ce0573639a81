/*
 * Shows the member picker for a navigation entry, with a back callback and a selection callback
 * that opens the chosen conversation.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.bravorix.android.features.messenger.ui.MemberPickerScreen

/**
 * Member picker: the callbacks pop back and navigate to the chat.
 */
internal class MemberPickerEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Pops the picker before navigating, so the picker is not left under the chat; for id 42
        // the route becomes messenger_chat/42.
        val onSelect: (Int) -> Unit = remember(navController) { { conversationId ->
            navController.popBackStack()
            navController.navigate("messenger_chat/$conversationId")
        } }
        MemberPickerScreen(onBack = onBack, onSelect = onSelect)
    }
}
