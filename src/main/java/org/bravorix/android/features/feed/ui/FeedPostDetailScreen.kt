/*
 * Renders a scrollable detail page for one feed item: a Scaffold whose top bar has a back button
 * and, for the owner's non-activity items, a delete action, above the author header, type-specific
 * content, club row, AI comment, reaction counts and full timestamp. Voice notes and photo posts
 * get their own content, and both hand coordinates to LocationRow. Club choices live in a local
 * state list seeded from item.clubIds. Chip toggles change only that list until Save passes a copy
 * to onUserClubsUpdate and closes the picker.
 */
package org.bravorix.android.features.feed.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.bravorix.android.core.util.DateFormatter
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.feed.data.model.FeedItemType
import org.bravorix.android.ui.components.UserAvatar
import org.bravorix.android.ui.theme.accent
import org.bravorix.android.ui.theme.assColor
import org.bravorix.android.ui.theme.clubUpColor

/**
 * Detail view for a single feed post.
 * Shows voice notes with audio player, transcript and location, photo posts with
 * text, image and location, plus user info, club associations, AI comment
 * and clubup/ass counts.
 * The post's owner can edit its club associations via an inline club editor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedPostDetailScreen(
    item: FeedItem,
    onBack: () -> Unit,
    currentUserId: Int = 0,
    userClubs: List<Club> = emptyList(),
    onUserClubsUpdate: ((itemId: Int, clubIds: List<Int>) -> Unit)? = null,
    onDeletePost: ((FeedItem) -> Unit)? = FeedPostDetailNav.onDeletePost,
) {
    val cs = MaterialTheme.colorScheme
    // The currentUserId > 0 check means the default of 0 never makes anyone an owner, even for an
    // item whose userId is also 0. The delete action and the club editor both depend on this flag.
    val isOwner = currentUserId > 0 && item.userId == currentUserId
    // Remembered without keys, so the open or closed picker state carries across recompositions,
    // even when a different item is passed in.
    var showClubPicker by remember { mutableStateOf(false) }
    // The key is compared by equality, so the list is rebuilt from item.clubIds only when an
    // unequal list arrives, and unsaved toggles are then lost. While the ids stay equal, toggles
    // survive recomposition.
    val selectedClubIds = remember(item.clubIds) {
        mutableStateListOf<Int>().apply { addAll(item.clubIds) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Post Detail") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    // Only the owner of a post (not an activity) may delete it.
                    if (isOwner && onDeletePost != null && item.itemType != FeedItemType.ACTIVITY) {
                        // onDeletePost runs before onBack, and the screen leaves without waiting
                        // for any result of the delete. When no callback is given, the default
                        // FeedPostDetailNav.onDeletePost is read each time the function is called.
                        IconButton(onClick = { onDeletePost(item); onBack() }) {
                            Icon(Icons.Default.Delete, "Delete post")
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // Header: avatar + name + time
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(item.userProfilePicture, item.userInitials, 48.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(item.userFullName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    // The ISO timestamp is parsed once here and once more for the full date at the
                    // bottom of the page.
                    Text(
                        DateFormatter.relativeTime(DateFormatter.parseIso(item.timestamp)),
                        color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // Type-specific content
            when (item.itemType) {
                FeedItemType.VOICE_NOTE -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Mic, null, modifier = Modifier.size(24.dp), tint = accent)
                        Spacer(Modifier.width(8.dp))
                        Text("Voice Note", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    }
                    if (item.audioUrl != null) {
                        Spacer(Modifier.height(12.dp))
                        // When durationS is null, 15 is passed as the duration.
                        AudioPlayerRow(item.audioUrl, item.durationS ?: 15)
                    }
                    if (item.transcript != null) {
                        Spacer(Modifier.height(12.dp))
                        Text(item.transcript, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Location (for voice notes with GPS)
                    if (item.latitude != null && item.longitude != null) {
                        Spacer(Modifier.height(12.dp))
                        // The row needs both coordinates; a post with only a place name and no
                        // latitude or longitude shows no location.
                        LocationRow(item.latitude, item.longitude, item.locationName)
                    }
                }
                FeedItemType.PHOTO_POST -> {
                    if (item.textContent != null) {
                        // Text is placed before the image, so a post with both reads caption
                        // first.
                        Text(item.textContent, style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.height(12.dp))
                    }
                    if (item.imageUrl != null) {
                        AsyncImage(
                            model = item.imageUrl,
                            contentDescription = "Photo",
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.FillWidth,
                        )
                    }
                    // Location row for photo posts with GPS
                    if (item.latitude != null && item.longitude != null) {
                        Spacer(Modifier.height(12.dp))
                        LocationRow(item.latitude, item.longitude, item.locationName)
                    }
                }
                else -> {
                    // Other item types have no type-specific content
                }
            }

            // Club association row (not shown for activities)
            if (item.itemType != FeedItemType.ACTIVITY) {
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Groups, null, modifier = Modifier.size(18.dp), tint = cs.onSurfaceVariant)
                    Spacer(Modifier.width(6.dp))
                    // Names follow the order of userClubs, not of the selection. Selected ids with no
                    // match in userClubs are skipped, and if none match the text falls back to "No
                    // clubs".
                    if (userClubs.isNotEmpty() && selectedClubIds.isNotEmpty()) {
                        // Example: userClubs [id 1 shortName "A", id 2 shortName "" name "Bravo"]
                        // with selection [2, 1] gives "A, Bravo". The blank short name falls back
                        // to the full name.
                        val names = userClubs.filter { it.id in selectedClubIds }
                            .joinToString(", ") { it.shortName.ifEmpty { it.name } }
                        Text(
                            names.ifEmpty { "No clubs" },
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            color = cs.onSurfaceVariant,
                        )
                    } else if (selectedClubIds.isNotEmpty()) {
                        // Reached when userClubs is empty but ids are selected, so only a count
                        // can be shown: three ids give "3 club(s)".
                        Text(
                            "${selectedClubIds.size} club(s)",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            color = cs.onSurfaceVariant,
                        )
                    } else {
                        // The outline color sets the empty state apart from the assigned states
                        // above.
                        Text(
                            "No clubs assigned",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            color = cs.outline,
                        )
                    }
                    // Edit button for owner
                    if (isOwner && onUserClubsUpdate != null) {
                        // Closing the picker with this button does not reset selectedClubIds.
                        // Unsaved toggles stay in the summary text and are still there when the
                        // picker is reopened.
                        TextButton(onClick = { showClubPicker = !showClubPicker }) {
                            Text("Edit Clubs", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }

                // Inline club picker (owner only)
                if (showClubPicker && isOwner && userClubs.isNotEmpty() && onUserClubsUpdate != null) {
                    // The picker also needs a non-empty userClubs. An owner with no clubs can flip
                    // showClubPicker, but nothing appears.
                    Spacer(Modifier.height(8.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keys are club ids, so the ids in userClubs must be unique; LazyRow rejects
                        // duplicate keys.
                        items(userClubs.size, key = { userClubs[it].id }) { index ->
                            val club = userClubs[index]
                            // Read at composition and captured by onClick. Because selectedClubIds
                            // is snapshot state, each toggle recomposes the chip with the new
                            // value.
                            val selected = club.id in selectedClubIds
                            FilterChip(
                                selected = selected,
                                onClick = {
                                    if (selected) selectedClubIds.remove(club.id)
                                    else selectedClubIds.add(club.id)
                                },
                                label = {
                                    Text(
                                        club.shortName.ifEmpty { club.name },
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                },
                            )
                        }
                    }
                    // Saving does not check for changes, so pressing Save with an unchanged
                    // selection still calls onUserClubsUpdate.
                    Spacer(Modifier.height(8.dp))
                    // toList() passes a copy, so later toggles do not change the list handed to
                    // onUserClubsUpdate. Ids keep their order: the post's ids first, then ids in the
                    // order they were picked.
                    Button(
                        onClick = {
                            onUserClubsUpdate(item.id, selectedClubIds.toList())
                            showClubPicker = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                    ) { Text("Save") }
                }
            }

            // AI comment
            if (item.aiComment != null) {
                // The whole block is skipped when aiComment is null. An empty string still shows
                // the icon with blank text.
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Icon(Icons.Default.Psychology, "AI", modifier = Modifier.size(18.dp), tint = cs.primary)
                    Spacer(Modifier.width(8.dp))
                    // Top alignment keeps the icon next to the first line when the comment wraps
                    // over several lines.
                    Text(item.aiComment, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
            }

            // Clubup / ass indicators
            Spacer(Modifier.height(16.dp))
            // The counts are shown only as indicators; nothing in this row reacts to taps.
            HorizontalDivider(color = cs.outlineVariant)
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // takeIf drops the count when hasClubup is false, so a clubupCount of 5 with
                // hasClubup false shows the symbol alone in the neutral color.
                Text(
                    "\u26A1 ${item.clubupCount}".takeIf { item.hasClubup } ?: "\u26A1",
                    color = if (item.hasClubup) clubUpColor else cs.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                )
                // Works like the clubup indicator: the count and assColor appear only when hasAss
                // is true.
                Text(
                    "\uD83C\uDF51 ${item.assCount}".takeIf { item.hasAss } ?: "\uD83C\uDF51",
                    color = if (item.hasAss) assColor else cs.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                )
                // The weighted spacer takes the leftover width and pushes the comment indicator to
                // the trailing edge.
                Spacer(Modifier.weight(1f))
                // The comment indicator is left out entirely when commentCount is zero, rather
                // than showing 0.
                if (item.commentCount > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.ChatBubbleOutline, "Comments", modifier = Modifier.size(16.dp), tint = cs.outline)
                        Spacer(Modifier.width(4.dp))
                        Text("${item.commentCount}", style = MaterialTheme.typography.labelSmall, color = cs.outline)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Text(
                DateFormatter.formatDateTime(DateFormatter.parseIso(item.timestamp)).ifEmpty { "Unknown date" },
                style = MaterialTheme.typography.bodySmall,
                color = cs.outline,
            )
            // The extra bottom space keeps the last line clear of the scroll end.
            Spacer(Modifier.height(32.dp))
        }
    }
}

/** Location row shared between voice notes and photo posts. */
@Composable
private fun LocationRow(latitude: Double, longitude: Double, locationName: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.LocationOn, null, modifier = Modifier.size(16.dp), tint = accent)
        Spacer(Modifier.width(4.dp))
        // Without a place name, both coordinates are rounded to four decimals: 48.137154,
        // 11.576124 becomes "48.1372, 11.5761". String.format uses the default locale, so the
        // decimal separator can differ between devices.
        Text(
            text = locationName ?: "%.4f, %.4f".format(latitude, longitude),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
