/*
 * Lists the user's past coach conversations and lets them reopen or close one. Sessions load once
 * when the screen enters composition. Tapping a row first asks the view model to load that session
 * and then calls onOpenSession with its id. A Close button appears only on active sessions. All
 * state is read from the view model's flows, so the list changes only through what those flows
 * publish.
 */
package org.bravorix.android.features.aicoach.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.core.util.DateFormatter
import org.bravorix.android.ui.components.EmptyStateView
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.glass.GlassTopAppBar

/**
 * Past coach conversations. Opening one loads it into [viewModel], which must be the chat's own
 * instance for the chat to show it.
 */
@Composable
fun SessionListScreen(
    onBack: () -> Unit,
    onOpenSession: (Int) -> Unit,
    viewModel: AiCoachViewModel = hiltViewModel(),
) {
    val sessions by viewModel.sessions.collectAsState()
    val isLoading by viewModel.isLoadingSessions.collectAsState()
    // Runs once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { viewModel.loadSessions() }

    Column(Modifier.fillMaxSize()) {
        GlassTopAppBar(
            title = { Text("Coach sessions") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            },
        )
        when {
            // As with the memory list, the spinner replaces the list only when there is nothing to
            // show yet.
            isLoading && sessions.isEmpty() -> LoadingView()
            sessions.isEmpty() -> EmptyStateView(title = "No sessions yet", subtitle = "Your conversations with the coach appear here.")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(sessions, key = { it.id }) { session ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // The load is requested on this screen's view model before navigating.
                            // The chat sees the session only if it shares this instance.
                            viewModel.loadSession(session.id)
                            onOpenSession(session.id)
                        }.padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            // The title is the summary when one exists. Otherwise it is "Current
                            // conversation" for an active session and "Conversation" for any
                            // other. It is capped at two lines with an ellipsis.
                            Text(
                                session.summary ?: if (session.isActive) "Current conversation" else "Conversation",
                                fontWeight = if (session.isActive) FontWeight.SemiBold else FontWeight.Normal,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Shows the last activity as relative time, followed by the message
                            // count.
                            Text(
                                "${DateFormatter.relativeTime(session.lastActivityAt)} · ${session.messageCount} messages",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The button handles its own tap, so closing a session does not also
                        // trigger the row's open action.
                        if (session.isActive) {
                            TextButton(onClick = { viewModel.closeSession(session.id) }) { Text("Close") }
                        }
                    }
                }
            }
        }
    }
}
