package org.bravorix.android.features.feed.ui

import android.media.MediaPlayer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Hiking
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PedalBike
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pool
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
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
import org.bravorix.android.core.util.DistanceFormatter
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.feed.data.model.FeedItemType
import org.bravorix.android.ui.components.UserAvatar
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.theme.accent
import org.bravorix.android.ui.theme.assColor
import org.bravorix.android.ui.theme.clubUpColor

/** A ride story in the feed. */
@Composable
fun StoryKindCard(item: FeedItem, onClick: () -> Unit, onProfileClick: (() -> Unit)?) {
    RideStoryCard(item = item, onClick = onClick)
}

/** A voice note or video post in the feed. */
@Composable
fun FeedPostKindCard(
    item: FeedItem,
    onClick: () -> Unit,
    onProfileClick: (() -> Unit)?,
    onReactEmoji: (String) -> Unit,
    onRemoveEmoji: (String) -> Unit,
    onCommentTap: () -> Unit,
) {
    PostCard(item, onClick, onProfileClick, onReactEmoji, onRemoveEmoji, onCommentTap) {
        val video = item.media.firstOrNull { it.type == "video" }
        if (item.itemType == FeedItemType.VIDEO_POST) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Videocam, null, tint = accent)
                Spacer(Modifier.width(GlassTokens.spaceXs))
                Text(video?.durationS?.let { "Video · ${DateFormatter.formatDuration(it)}" } ?: "Video")
            }
            video?.thumbnailUrl?.let { PostImage(it) }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Mic, null, tint = accent)
                Spacer(Modifier.width(GlassTokens.spaceXs))
                Text(if (item.isPending) "Voice note · waiting to upload" else "Voice note")
            }
            if (item.audioUrl != null && !item.isPending) AudioPlayerRow(item.audioUrl, item.durationS ?: 15)
        }
        item.transcript?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        item.textContent?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}

/** A photo or text post in the feed. */
@Composable
fun PhotoPostKindCard(
    item: FeedItem,
    onClick: () -> Unit,
    onProfileClick: (() -> Unit)?,
    onReactEmoji: (String) -> Unit,
    onRemoveEmoji: (String) -> Unit,
    onCommentTap: () -> Unit,
) {
    PostCard(item, onClick, onProfileClick, onReactEmoji, onRemoveEmoji, onCommentTap) {
        item.textContent?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        item.imageUrl?.let { PostImage(it) }
    }
}

/** An activity in the feed: name, main stats and reaction counts. */
@Composable
fun ActivityKindCard(item: FeedItem, onClick: () -> Unit, onProfileClick: (() -> Unit)?) {
    GlassCard(modifier = Modifier.padding(horizontal = GlassTokens.spaceSm), onClick = onClick) {
        Column(Modifier.padding(GlassTokens.spaceSm), verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) {
            AuthorRow(item, onProfileClick)
            Row(verticalAlignment = Alignment.CenterVertically) {
                ActivityIcon(item)
                Spacer(Modifier.width(GlassTokens.spaceXs))
                Text(item.name ?: "Activity", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            }
            Text(
                listOf(
                    DistanceFormatter.formatKm(item.distance),
                    DateFormatter.formatMovingTime(item.movingTime),
                    DistanceFormatter.formatElevation(item.totalElevationGain),
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "\u26A1 ${item.clubupCount}   \uD83C\uDF51 ${item.assCount}   \uD83D\uDCAC ${item.commentCount}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun PostCard(
    item: FeedItem,
    onClick: () -> Unit,
    onProfileClick: (() -> Unit)?,
    onReactEmoji: (String) -> Unit,
    onRemoveEmoji: (String) -> Unit,
    onCommentTap: () -> Unit,
    body: @Composable () -> Unit,
) {
    GlassCard(modifier = Modifier.padding(horizontal = GlassTokens.spaceSm), onClick = onClick) {
        Column(Modifier.padding(GlassTokens.spaceSm), verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) {
            AuthorRow(item, onProfileClick)
            body()
            // Queued items have no server id yet, so they take no reactions or comments.
            if (!item.isPending) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { if (item.hasClubup) onRemoveEmoji("clubup") else onReactEmoji("clubup") }) {
                        Text("\u26A1 ${item.clubupCount}", color = if (item.hasClubup) clubUpColor else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    TextButton(onClick = { if (item.hasAss) onRemoveEmoji("ass") else onReactEmoji("ass") }) {
                        Text("\uD83C\uDF51 ${item.assCount}", color = if (item.hasAss) assColor else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onCommentTap) {
                        Icon(Icons.Default.ChatBubbleOutline, "Comments", Modifier.padding(end = 4.dp))
                        Text("${item.commentCount}")
                    }
                }
            }
        }
    }
}

@Composable
private fun AuthorRow(item: FeedItem, onProfileClick: (() -> Unit)?) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = if (onProfileClick != null) Modifier.clickable(onClick = onProfileClick) else Modifier,
    ) {
        UserAvatar(item.userProfilePicture, item.userInitials, 36.dp)
        Spacer(Modifier.width(GlassTokens.spaceXs))
        Column {
            Text(item.userFullName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(
                DateFormatter.relativeTime(DateFormatter.parseIso(item.timestamp)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

@Composable
private fun PostImage(url: String) {
    AsyncImage(
        model = url,
        contentDescription = "Photo",
        modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(GlassTokens.radiusSmall)),
        contentScale = ContentScale.Crop,
    )
}

/** The Material icon named by [FeedItem.activityTypeIcon]. */
@Composable
fun ActivityIcon(item: FeedItem) {
    val icon = when (item.activityTypeIcon) {
        "pedal_bike" -> Icons.Default.PedalBike
        "directions_run" -> Icons.Default.DirectionsRun
        "pool" -> Icons.Default.Pool
        "hiking" -> Icons.Default.Hiking
        else -> Icons.Default.FitnessCenter
    }
    Icon(icon, contentDescription = item.type, tint = accent, modifier = Modifier.padding(8.dp))
}

/** Play/pause button for a voice recording, with its length. */
@Composable
fun AudioPlayerRow(audioUrl: String, audioDurationS: Int) {
    var player by remember(audioUrl) { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember(audioUrl) { mutableStateOf(false) }
    DisposableEffect(audioUrl) { onDispose { player?.release() } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            // A recording that cannot be opened leaves the button at "Play".
            runCatching {
                val p = player ?: MediaPlayer().also {
                    it.setDataSource(audioUrl)
                    it.setOnCompletionListener { playing = false }
                    it.prepare()
                    player = it
                }
                if (playing) p.pause() else p.start()
                playing = !playing
            }
        }) {
            Icon(if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, if (playing) "Pause" else "Play", tint = accent)
        }
        Text(DateFormatter.formatDuration(audioDurationS), style = MaterialTheme.typography.labelMedium)
    }
}
