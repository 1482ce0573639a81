/*
 * Shows one ride's story on a scrolling page and lets the user add a photo to it.
 * RideStoryDetailScreen reads the view model's story, loading, error, upload and upload-message
 * flows. From these it chooses a loading view, an error view or StoryContent. Loading starts from
 * an effect keyed on rideId. The top-bar photo button opens the system content picker, re-encodes
 * the chosen image as JPEG and passes the bytes to uploadPhoto. StoryContent builds the page from
 * TimelineItemRow, SummaryStatItem and ParticipantRow, and any message in uploadSuccess is shown
 * in a snackbar and then handed back through consumeUploadSuccess.
 */
package org.bravorix.android.features.feed.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.bravorix.android.core.util.DateFormatter
import org.bravorix.android.features.feed.data.model.RideStoryDetail
import org.bravorix.android.features.feed.data.model.RideStoryItem
import org.bravorix.android.features.feed.data.model.RideStoryParticipant
import org.bravorix.android.ui.components.ErrorView
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.components.UserAvatar
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.theme.accent

/**
 * Ride Story Detail screen — scrollable full-page ride story.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RideStoryDetailScreen(
    rideId: Int,
    onBack: () -> Unit,
    viewModel: RideStoryDetailViewModel = hiltViewModel(),
) {
    // The context is read here, during composition, because the picker callback needs its
    // contentResolver and a composition local cannot be read inside that callback.
    val context = LocalContext.current
    // Each collected flow recomposes the screen when it emits, so the when-block below always
    // reflects the latest combination of story, loading and error.
    val story by viewModel.story.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val isUploading by viewModel.isUploading.collectAsState()
    val uploadSuccess by viewModel.uploadSuccess.collectAsState()
    // remember keeps the same host across recompositions, so a snackbar that is still showing is
    // not lost when state changes.
    val snackbarHostState = remember { SnackbarHostState() }

    // Photo picker
    val photoLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri?.let {
                // If the stream cannot be opened (the content was deleted or access is refused) or
                // the content cannot be decoded as a bitmap, the bitmap is null and nothing is
                // uploaded, with no message to the user.
                val inputStream = runCatching { context.contentResolver.openInputStream(it) }.getOrNull()
                // decodeStream loads the whole image into memory and returns null for content it
                // cannot decode, which makes the upload below get skipped.
                val bitmap = inputStream?.let { s -> BitmapFactory.decodeStream(s) }
                // The stream is closed as soon as the decode has finished, because the bitmap no
                // longer depends on it.
                inputStream?.close()
                bitmap?.let {
                    val baos = ByteArrayOutputStream()
                    // Whatever the picked format was, the upload is always a JPEG at quality 85,
                    // built fully in memory as a byte array.
                    it.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                    // rideId is the screen's parameter, captured by this callback.
                    viewModel.uploadPhoto(rideId, baos.toByteArray())
                }
            }
        }

    // Keying the effect on rideId reloads when the screen is shown for a different ride, but not
    // on ordinary recompositions with the same id.
    LaunchedEffect(rideId) { viewModel.loadStory(rideId) }

    // Show upload success snackbar
    LaunchedEffect(uploadSuccess) {
        // The effect restarts whenever uploadSuccess changes. A null value does nothing.
        // showSnackbar suspends until the snackbar is dismissed or times out, so
        // consumeUploadSuccess runs only after the message has been shown.
        uploadSuccess?.let {
            snackbarHostState.showSnackbar(it, duration = SnackbarDuration.Short)
            viewModel.consumeUploadSuccess()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(story?.title ?: "Ride Story") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(
                        onClick = { photoLauncher.launch("image/*") },
                        enabled = !isUploading,
                    ) {
                        // While an upload runs, the button is disabled and shows a small spinner
                        // instead of the icon, so a second pick cannot start.
                        if (isUploading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(Icons.Filled.AddAPhoto, contentDescription = "Add photo")
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        when {
            // Loading is checked first, so while loadStory runs, for example on retry, the loading
            // view replaces any story already on screen.
            isLoading -> LoadingView(
                message = "Loading story...",
                modifier = Modifier.fillMaxSize().padding(padding),
            )
            // The full-screen error appears only when there is no story. If a story is loaded and
            // an error is also set, the story stays visible. When none of the three branches
            // match, the body stays empty.
            error != null && story == null -> ErrorView(
                message = error ?: "Failed to load story",
                onRetry = { viewModel.loadStory(rideId) },
                modifier = Modifier.fillMaxSize().padding(padding),
            )
            // The story comes from a delegated property, which Kotlin cannot smart-cast, so !! is
            // used after the null check in the condition.
            story != null -> StoryContent(
                story = story!!,
                modifier = Modifier.fillMaxSize().padding(padding),
            )
        }
    }
}

/**
 * Lays out the story top to bottom. Optional sections (cover, date, timeline, distance, elevation,
 * duration, participants) are skipped when their data is null or empty. The Riders count and the
 * Summary heading always appear.
 */
@Composable
private fun StoryContent(
    story: RideStoryDetail,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme

    // Padding is applied after verticalScroll, so the horizontal inset sits inside the scrolling
    // area and the content scrolls under the full width.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = GlassTokens.spaceMd),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(GlassTokens.spaceXs))

        // Cover image
        if (story.coverImageUrl != null) {
            // The cover is cropped to fill a fixed 200 dp tall, full-width box with rounded
            // corners, whatever the image's aspect ratio.
            AsyncImage(
                model = story.coverImageUrl,
                contentDescription = "Cover",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(GlassTokens.radiusMedium)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.height(GlassTokens.spaceMd))
        }

        // Published date
        if (story.publishedAt != null) {
            // The date line and its spacer are shown only when formatDateTime returns a non-empty
            // string.
            val date = DateFormatter.parseIso(story.publishedAt)
            val formatted = DateFormatter.formatDateTime(date)
            if (formatted.isNotEmpty()) {
                Text(
                    formatted,
                    style = MaterialTheme.typography.bodySmall,
                    color = cs.outline,
                )
                Spacer(Modifier.height(GlassTokens.spaceMd))
            }
        }

        // Timeline
        if (story.items.isNotEmpty()) {
            Text(
                "Timeline",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(GlassTokens.spaceXs))

            // isLast is true only for the final entry, which tells TimelineItemRow to leave out
            // the connecting line below that entry's avatar.
            story.items.forEachIndexed { index, item ->
                val isLast = index == story.items.lastIndex
                TimelineItemRow(item, isLast)
            }
        }

        Spacer(Modifier.height(GlassTokens.spaceMd))
        HorizontalDivider(color = cs.outlineVariant)
        Spacer(Modifier.height(GlassTokens.spaceMd))

        // Summary
        Text(
            "Summary",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(GlassTokens.spaceXs))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Participants
            SummaryStatItem("Riders", story.summary.participantCount.toString())

            // Distance
            if (story.summary.totalDistance != null) {
                // totalDistance is divided by 1000 and rounded to whole kilometres, for example
                // 42600 gives "43 km". Locale.US keeps the digits the same on every device.
                SummaryStatItem(
                    "Distance",
                    String.format(Locale.US, "%.0f km", story.summary.totalDistance / 1000.0),
                )
            }

            // Elevation
            if (story.summary.totalElevation != null) {
                // Elevation is printed rounded to a whole number, for example 812.4 gives "812 m".
                SummaryStatItem(
                    "Elevation",
                    String.format(Locale.US, "%.0f m", story.summary.totalElevation),
                )
            }

            // Duration
            if (story.summary.durationMinutes != null) {
                // Minutes are split with integer division and remainder. For example, 135 gives
                // "2h 15m", 45 gives "45m" and 120 gives "2h 0m".
                val totalDuration = story.summary.durationMinutes
                val h = totalDuration / 60
                val m = totalDuration % 60
                val durStr = if (h > 0) "${h}h ${m}m" else "${m}m"
                SummaryStatItem("Duration", durStr)
            }
        }

        // Participants list
        if (story.summary.participants.isNotEmpty()) {
            Spacer(Modifier.height(GlassTokens.spaceMd))
            Text(
                "Participants",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(GlassTokens.spaceXs))

            story.summary.participants.forEach { participant ->
                ParticipantRow(participant)
            }
        }

        Spacer(Modifier.height(GlassTokens.spaceXl))
    }
}

/**
 * Draws one timeline entry: an avatar column on the left, and on the right a name line plus a body
 * chosen by item.type.
 */
@Composable
private fun TimelineItemRow(item: RideStoryItem, isLast: Boolean) {
    val cs = MaterialTheme.colorScheme

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Left column: avatar + connecting line
        Column(
            modifier = Modifier.width(48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            UserAvatar(
                item.profilePicture,
                item.userInitial,
                32.dp,
            )
            // The connector has a fixed height of 40 dp, however tall the right-hand column
            // becomes.
            if (!isLast) {
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(40.dp)
                        .background(cs.outlineVariant),
                )
            }
        }

        Spacer(Modifier.width(GlassTokens.spaceXs))

        // Right column: content
        Column(modifier = Modifier.weight(1f)) {
            // User name + relative time
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A missing user name is shown as "Rider".
                val name = item.userName ?: "Rider"
                Text(
                    name,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                if (item.relativeMinutes != null) {
                    Text(
                        " · ",
                        style = MaterialTheme.typography.labelSmall,
                        color = cs.outline,
                    )
                    val minutes = item.relativeMinutes
                    // Offsets under an hour stay in minutes, and longer ones are split, for
                    // example 45 gives "+45m", 75 gives "+1h 15m" and 60 gives "+1h 0m".
                    val label = if (minutes < 60) "${minutes}m" else "${minutes / 60}h ${minutes % 60}m"
                    Text(
                        "+$label",
                        style = MaterialTheme.typography.labelSmall,
                        color = cs.outline,
                    )
                }
            }

            Spacer(Modifier.height(2.dp))

            // Types are matched as exact strings. Any type other than "voice" or "photo" falls
            // through to else, which shows only the text content.
            when (item.type) {
                "voice" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = accent,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "Voice Note",
                            style = MaterialTheme.typography.bodySmall,
                            color = cs.onSurfaceVariant,
                        )
                        if (item.audioDurationS != null) {
                            Text(
                                " · ${item.audioDurationS}s",
                                style = MaterialTheme.typography.bodySmall,
                                color = cs.outline,
                            )
                        }
                    }

                    // Audio player
                    if (item.audioUrl != null) {
                        Spacer(Modifier.height(4.dp))
                        // When no duration is given, the player gets 15 seconds as its duration.
                        // The header line above shows no duration in that case.
                        AudioPlayerRow(
                            audioUrl = item.audioUrl,
                            audioDurationS = item.audioDurationS ?: 15,
                        )
                    }

                    if (item.transcript != null) {
                        Spacer(Modifier.height(4.dp))
                        // Long transcripts are cut to three lines and end with an ellipsis.
                        Text(
                            item.transcript,
                            style = MaterialTheme.typography.bodySmall,
                            color = cs.onSurfaceVariant,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                "photo" -> {
                    if (item.content != null) {
                        Text(
                            item.content,
                            style = MaterialTheme.typography.bodySmall,
                            color = cs.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    if (item.imageUrl != null) {
                        // heightIn caps the photo at 200 dp and lets shorter images stay shorter.
                        // Crop fills the width at that height.
                        AsyncImage(
                            model = item.imageUrl,
                            contentDescription = "Photo",
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 200.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                else -> {
                    if (item.content != null) {
                        Text(
                            item.content,
                            style = MaterialTheme.typography.bodySmall,
                            color = cs.onSurfaceVariant,
                        )
                    }
                }
            }

            Spacer(Modifier.height(GlassTokens.spaceXs))
        }
    }
}

/**
 * Shows one stat with the value above its label, centred so the SpaceEvenly row above lines up the
 * stats in columns.
 */
@Composable
private fun SummaryStatItem(label: String, value: String) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            value,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
        )
    }
}

@Composable
private fun ParticipantRow(participant: RideStoryParticipant) {
    val cs = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Participants get a letter badge instead of the avatar image used in the timeline.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(cs.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // The badge shows the name's first character in upper case, for example "alex" gives
            // "A". An empty name shows "?".
            val initial = participant.name.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            Text(
                initial,
                style = MaterialTheme.typography.labelMedium,
                color = cs.onPrimaryContainer,
            )
        }
        Spacer(Modifier.width(GlassTokens.spaceXs))
        Text(
            participant.name,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // Distance is shown in kilometres to one decimal place, for example 12345 gives "12.3
            // km". Elevation below is rounded to whole metres.
            Text(
                String.format(Locale.US, "%.1f km", participant.distance / 1000.0),
                style = MaterialTheme.typography.labelSmall,
                color = cs.onSurfaceVariant,
            )
            Text(
                String.format(Locale.US, "%.0f m", participant.elevation),
                style = MaterialTheme.typography.labelSmall,
                color = cs.outline,
            )
        }
    }
}
