/*
 * Shows the AI chat screen and wires its session list, memory list and settings buttons to fixed
 * routes on the parent controller, passing the connection flag straight through. A prompt left in
 * TodayCoachNav is consumed when this route first composes and is sent through the view model
 * supplied by the constructor, so the chat screen and the effect act on one instance.
 */
package org.bravorix.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay

import org.bravorix.android.features.aicoach.ui.AiChatScreen
import org.bravorix.android.features.aicoach.ui.AiCoachViewModel
import org.bravorix.android.features.today.ui.TodayCoachNav

class AiCoachRouteContent(
    private val aiCoachViewModel: AiCoachViewModel,
    private val parentNavController: NavHostController,
    private val isConnected: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Sends a prompt handed over from the Today screen once, after a short delay.
        LaunchedEffect(Unit) {
            val prompt = TodayCoachNav.pendingPrompt
            if (prompt != null) {
                // Clearing the shared prompt before the delay means a recomposition or a later
                // return to this route finds null and sends nothing again.
                TodayCoachNav.pendingPrompt = null
                delay(300L)
                // This runs in the effect's coroutine, so if the route leaves composition during
                // the 300 ms delay the coroutine is cancelled and the prompt, already cleared, is
                // not sent.
                aiCoachViewModel.sendMessage(prompt)
            }
        }
        val onSessionList = {
            parentNavController.navigate("session_list")
        }
        val onMemoryList = {
            parentNavController.navigate("memory_list")
        }
        val onAiSettings = {
            parentNavController.navigate("ai_settings")
        }
        AiChatScreen(
            viewModel = aiCoachViewModel,
            onSessionList = onSessionList,
            onMemoryList = onMemoryList,
            onAiSettings = onAiSettings,
            isConnected = isConnected,
        )
    }
}
