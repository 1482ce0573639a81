package org.bravorix.android.features.feed.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.bravorix.android.core.util.DateFormatter
import org.bravorix.android.features.feed.data.model.FeedComment
import org.bravorix.android.ui.components.LoadingIndicator
import org.bravorix.android.ui.components.UserAvatar
import org.bravorix.android.ui.glass.GlassSheet
import org.bravorix.android.ui.glass.GlassTokens

/** Bottom sheet listing a post's comments, with a field to add one. */
@Composable
fun CommentsSheet(
    comments: List<FeedComment>,
    isLoading: Boolean,
    currentUserId: Int?,
    onSubmit: (String) -> Unit,
    onDelete: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    GlassSheet(onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = GlassTokens.spaceMd)) {
            Text("Comments", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            CommentList(comments, isLoading, currentUserId, onSubmit, onDelete)
        }
    }
}

/** The comments, each deletable by its author, then the field for a new comment. */
@Composable
fun CommentList(
    comments: List<FeedComment>,
    isLoading: Boolean,
    currentUserId: Int?,
    onSubmit: (String) -> Unit,
    onDelete: (Int) -> Unit,
) {
    var text by remember { mutableStateOf("") }
    when {
        isLoading && comments.isEmpty() -> LoadingIndicator(Modifier.fillMaxWidth())
        comments.isEmpty() -> Text(
            "No comments yet",
            color = MaterialTheme.colorScheme.outline,
            modifier = Modifier.padding(vertical = GlassTokens.spaceSm),
        )
        else -> LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs),
        ) {
            items(comments, key = { it.id }) { comment ->
                Row(verticalAlignment = Alignment.Top) {
                    UserAvatar(comment.userProfilePicture, comment.displayName.take(1), 32.dp)
                    Spacer(Modifier.width(GlassTokens.spaceXs))
                    Column(Modifier.weight(1f)) {
                        Text(comment.displayName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                        Text(comment.text, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            DateFormatter.relativeTime(DateFormatter.parseIso(comment.createdAt)),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                    // Queued comments (negative ids) are not on the server yet.
                    if (currentUserId != null && comment.userId == currentUserId && comment.id > 0) {
                        IconButton(onClick = { onDelete(comment.id) }) {
                            Icon(Icons.Default.Delete, "Delete comment")
                        }
                    }
                }
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = GlassTokens.spaceSm)) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = { Text("Add a comment") },
            modifier = Modifier.weight(1f),
        )
        IconButton(
            onClick = { onSubmit(text.trim()); text = "" },
            enabled = text.isNotBlank(),
        ) {
            Icon(Icons.AutoMirrored.Filled.Send, "Send")
        }
    }
}
