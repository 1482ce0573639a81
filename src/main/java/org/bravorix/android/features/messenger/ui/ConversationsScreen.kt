/*
 * Shows the conversation list from MessengerViewModel's conversations state. It adds
 * pull-to-refresh, an offline banner, an empty-state message and a button for starting a new
 * message. The screen reads conversations and isLoading from the view model and asks it to load on
 * entry and on each pull. It forwards row taps and the new-message tap to the caller's navigation
 * callbacks. Each row works out its own title and avatar from the conversation's members and the
 * view model's currentUserId. A long press opens a small menu whose only item toggles mute through
 * the view model.
 */
package org.bravorix.android.features.messenger.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.core.util.DateFormatter
import org.bravorix.android.features.messenger.data.model.Conversation
import org.bravorix.android.ui.components.EmptyStateView
import org.bravorix.android.ui.components.UserAvatar
import org.bravorix.android.ui.glass.GlassFAB
import org.bravorix.android.ui.theme.accent

/** The user's conversations, newest first; offline it shows the saved copy. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationsScreen(
    onConversationClick: (Int) -> Unit,
    onNewMessageClick: () -> Unit,
    isConnected: Boolean,
    viewModel: MessengerViewModel = hiltViewModel(),
) {
    // Both values are read through collectAsState, so any new list or loading flag from the view
    // model recomposes the screen.
    val conversations by viewModel.conversations.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // Refreshes the unread counts when the list is shown again after a chat.
    LaunchedEffect(Unit) { viewModel.loadConversations() }

    // Box stacks its children in order: the list first, then the empty-state view over it, then
    // the button last so it is drawn on top in the bottom-end corner.
    Box(Modifier.fillMaxSize()) {
        // The refresh indicator follows the view model's isLoading flag rather than local state. A
        // pull only starts loadConversations, and the spinner shows for as long as that flag stays
        // true.
        PullToRefreshBox(isRefreshing = isLoading, onRefresh = { viewModel.loadConversations() }) {
            LazyColumn(Modifier.fillMaxSize()) {
                // The banner is its own lazy item ahead of the rows, so it scrolls away with the
                // list. It needs no key because there is at most one.
                if (!isConnected) {
                    item {
                        Text(
                            "Offline: showing saved conversations",
                            modifier = Modifier.fillMaxWidth().padding(8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // Rows are keyed by conversation id, so each row's remembered state, such as an
                // open menu, stays with its conversation when the order changes. LazyColumn needs
                // these keys to be unique. The mute toggle sends the opposite of the muted value
                // seen at this composition: a muted conversation sends false.
                items(conversations, key = { it.id }) { conversation ->
                    ConversationRow(
                        conversation = conversation,
                        currentUserId = viewModel.currentUserId,
                        onClick = { onConversationClick(conversation.id) },
                        onToggleMute = { viewModel.muteConversation(conversation.id, !conversation.muted) },
                    )
                }
            }
        }
        // The empty state is drawn only once loading has finished, so a slow first load shows the
        // refresh spinner instead of the text. Offline with nothing saved, it appears together
        // with the offline banner.
        if (conversations.isEmpty() && !isLoading) {
            EmptyStateView(title = "No conversations yet", subtitle = "Start one with the button below.", emoji = "💬")
        }
        GlassFAB(
            icon = Icons.Filled.Edit,
            onClick = onNewMessageClick,
            contentDescription = "New message",
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        )
    }
}

/**
 * Draws one conversation in two lines: avatar, title, mute icon and last-message time, then the
 * preview and unread badge. A tap calls onClick, and a long press opens the mute menu, whose open
 * flag is remembered per row.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ConversationRow(conversation: Conversation, currentUserId: Int, onClick: () -> Unit, onToggleMute: () -> Unit) {
    // A direct chat is shown as the other member; a group by its own name and picture.
    val other = conversation.members.firstOrNull { it.id != currentUserId }
    // The chat counts as direct only if its type is "direct" and another member was found. Because
    // of that, the other!! uses below run only when other is set. A direct chat whose members list
    // holds only the current user falls back to the group look.
    val direct = conversation.type == "direct" && other != null
    // Example: a direct chat with members 1 and 2, seen by user 1, is titled with member 2's
    // displayName. A group whose name is null is titled "Conversation".
    val title = if (direct) other!!.displayName else conversation.name ?: "Conversation"
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = { menuOpen = true })
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A group without its own picture gets the first character of its title, upper-cased:
        // "Conversation" gives "C" and "riders" gives "R".
        UserAvatar(
            imageUrl = if (direct) other!!.bestProfilePictureUrl else conversation.avatarUrl,
            initials = if (direct) other!!.initials else title.take(1).uppercase(),
            size = 48.dp,
        )
        // weight(1f) gives the text column the width left after the avatar, so long titles and
        // previews end in an ellipsis instead of widening the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Any unread count above zero makes the title bold.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    fontWeight = if (conversation.unreadCount > 0) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (conversation.muted) {
                    Icon(
                        Icons.Filled.NotificationsOff,
                        contentDescription = "Muted",
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // lastMessageAt is parsed from its ISO text first, then DateFormatter turns the
                // result into a relative time.
                Text(
                    DateFormatter.relativeTime(DateFormatter.parseIso(conversation.lastMessageAt)),
                    modifier = Modifier.padding(start = 8.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    conversation.lastMessagePreview.orEmpty(),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The badge shows the raw count, so 12 unread messages show "12"; a count of zero
                // or less hides the badge.
                if (conversation.unreadCount > 0) {
                    Text(
                        conversation.unreadCount.toString(),
                        modifier = Modifier.background(accent, CircleShape).padding(horizontal = 7.dp, vertical = 1.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // The menu is declared inside the row, so it anchors there. Choosing the item closes the
        // menu before the toggle is sent, and tapping outside only closes it.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text(if (conversation.muted) "Unmute" else "Mute") },
                onClick = { menuOpen = false; onToggleMute() },
            )
        }
    }
}
