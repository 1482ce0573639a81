/*
 * Shows the conversation list as a destination, opens chats and the member picker on the parent
 * controller, and passes the connection flag through.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import org.bravorix.android.features.messenger.ui.ConversationsScreen

/**
 * isConnected is a val set at construction. A change in connectivity reaches the screen only when
 * a new instance is built.
 */
internal class MessengerDestination(
    private val parentNavController: NavHostController,
    private val isConnected: Boolean
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        ConversationsScreen(
            onConversationClick = { convId -> parentNavController.navigate("messenger_chat/$convId") },
            onNewMessageClick = { parentNavController.navigate("member_picker") },
            isConnected = isConnected
        )
    }
}
