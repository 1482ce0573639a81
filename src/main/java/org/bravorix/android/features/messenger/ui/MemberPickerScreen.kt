/*
 * Lets the user pick a member to start a chat with. It loads MessengerViewModel's available
 * members on entry and shows a spinner, an empty message or the list. A tap asks the view model to
 * create the conversation. The caller's onSelect receives the id handed to createConversation's
 * callback, not the member's id.
 */
package org.bravorix.android.features.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.ui.components.EmptyStateView
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.components.UserAvatar
import org.bravorix.android.ui.glass.GlassTopAppBar

/** Lists the people one can write to; picking one opens (or creates) the conversation with them. */
@Composable
fun MemberPickerScreen(
    onBack: () -> Unit,
    onSelect: (Int) -> Unit,
    viewModel: MessengerViewModel = hiltViewModel(),
) {
    val members by viewModel.availableMembers.collectAsState()
    val isLoading by viewModel.isLoadingMembers.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadAvailableMembers() }

    Column(Modifier.fillMaxSize()) {
        GlassTopAppBar(
            title = { Text("New message") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            },
        )
        when {
            // The spinner replaces the list only while nothing has been loaded yet. A reload with
            // members already present keeps the list on screen.
            isLoading && members.isEmpty() -> LoadingView()
            // Reached with an empty list whenever isLoading is false.
            members.isEmpty() -> EmptyStateView(title = "Nobody to write to", subtitle = "There are no other members yet.")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by member id, which must be unique within the list. onSelect runs
                // only from createConversation's callback, so navigation waits for that call to
                // answer.
                items(members, key = { it.id }) { member ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { viewModel.createConversation(member.id) { id -> onSelect(id) } }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        UserAvatar(imageUrl = member.bestProfilePictureUrl, initials = member.initials, size = 40.dp)
                        Column {
                            Text(member.displayName)
                            // The handle line is added only when it differs from the display name.
                            // A member whose display name equals their username, such as "sam",
                            // shows a single line.
                            if (member.displayName != member.username) Text("@${member.username}")
                        }
                    }
                }
            }
        }
    }
}
