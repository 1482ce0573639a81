/*
 * Renders a club or ride feed. It collects the feed view model's state flows and chooses one of
 * three layouts: an empty state when no feed mode is set, a full error view when loading failed
 * with nothing to show, or a pull-to-refresh list of cards by item kind with a paging footer. Post
 * cards store the chosen item and a delete callback in FeedPostDetailNav before navigating, and a
 * club update left there by the detail screen is applied and cleared. The comments and
 * compose-post sheets open from local remembered flags, and snackbar messages are shown and then
 * acknowledged back to the view model.
 */
package org.bravorix.android.features.feed.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.feed.data.model.FeedItemKind
import org.bravorix.android.features.profile.ui.ProfileViewModel
import org.bravorix.android.ui.components.EmptyStateView
import org.bravorix.android.ui.components.ErrorView
import org.bravorix.android.ui.components.LoadingIndicator
import org.bravorix.android.ui.glass.GlassFAB
import org.bravorix.android.ui.glass.GlassTokens

/**
 * Only onActivityClick must be supplied; both view models default to Hilt-provided instances, and
 * every navigation callback receives an Int id taken from the tapped item.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(
    feedViewModel: FeedViewModel = hiltViewModel(),
    profileViewModel: ProfileViewModel = hiltViewModel(),
    onActivityClick: (Int) -> Unit,
    onPostClick: () -> Unit = {},
    onRideStoryClick: (Int) -> Unit = {},
    onMemberClick: (Int) -> Unit = {}
) {
    val items by feedViewModel.items.collectAsState()
    val isLoading by feedViewModel.isLoading.collectAsState()
    val isRefreshing by feedViewModel.isRefreshing.collectAsState()
    val isLoadingMore by feedViewModel.isLoadingMore.collectAsState()
    val error by feedViewModel.error.collectAsState()
    val feedMode by feedViewModel.feedMode.collectAsState()
    val clubs by feedViewModel.clubs.collectAsState()
    val defaultVoiceClubIds by profileViewModel.defaultVoiceClubIds.collectAsState()
    val snackbarEvent by feedViewModel.snackbarEvent.collectAsState()
    val comments by feedViewModel.comments.collectAsState()
    val isLoadingComments by feedViewModel.isLoadingComments.collectAsState()
    // showComments and commentTargetItem are set and cleared together; the comments sheet appears
    // only while both hold, so hiding one without the other keeps it closed.
    var showComments by remember { mutableStateOf(false) }
    var commentTargetItem by remember { mutableStateOf<FeedItem?>(null) }
    val context = LocalContext.current
    val isUploading by feedViewModel.isUploading.collectAsState()
    var showComposePost by remember { mutableStateOf(false) }
    val pendingCount by feedViewModel.pendingCount.collectAsState()

    // Runs once each time the screen enters composition. When the view model already holds items,
    // such as when the user returns to this screen, it asks for a refresh. With an empty list,
    // nothing is loaded from here.
    LaunchedEffect(Unit) {
        feedViewModel.refreshPendingCount()
        if (items.isNotEmpty()) feedViewModel.refresh()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle calls handleResume each time the lifecycle reaches RESUMED. It cancels the
    // block when the lifecycle drops below that state and runs it again on the next resume. Keying
    // on lifecycleOwner restarts this loop if the owner changes.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            feedViewModel.handleResume()
        }
    }
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
    // snackbarConsumed called. If a new event changes the key first, this coroutine is cancelled
    // and the new message is shown instead.
    LaunchedEffect(snackbarEvent) {
        snackbarEvent?.let { message ->
            snackbarHostState.showSnackbar(message = message, duration = SnackbarDuration.Short)
            feedViewModel.snackbarConsumed()
        }
    }
    // Apply club update from post detail screen
    FeedPostDetailNav.pendingClubsUpdate?.let { pendingUpdate ->
        FeedPostDetailNav.pendingClubsUpdate = null
        // The update is cleared in the same composition that reads it, so later recompositions
        // find null and do not apply it again; the effect, keyed on the pair, passes its first and
        // second to updatePostClubs.
        LaunchedEffect(pendingUpdate) { feedViewModel.updatePostClubs(pendingUpdate.first, pendingUpdate.second) }
    }

    val headerTitle = when (val mode = feedMode) {
        is FeedMode.Club -> mode.clubName
        is FeedMode.Ride -> mode.rideTitle
        is FeedMode.None -> null
    }

    // None state — not a member of any club
    if (feedMode is FeedMode.None) {
        // With no feed mode, only the empty state and a snackbar host are drawn: there is no list,
        // no compose button and no sheets.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            EmptyStateView(
                emoji = "🚴",
                title = "Join a club to see your feed",
                subtitle = "Find a cycling club and connect with your riding community."
            )
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = GlassTokens.spaceMd)
            )
        }
        // Returning here also skips the sheets at the end, so showComposePost and showComments
        // have no visible effect in this mode.
        return
    }

    // Error state
    if (error != null && items.isEmpty() && !isLoading) {
        // A full-screen error appears only when there are no items to keep showing and no load is
        // running; with items present, an error leaves the list in place. error is a delegated
        // property, so it needs !! even though it was checked just above.
        ErrorView(
            message = error!!,
            onRetry = { feedViewModel.loadFeed() }
        )
        return
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The refresh spinner follows isRefreshing from the view model, not the gesture
            // itself. weight(1f) gives the box all of the Column's height.
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = { feedViewModel.refresh() },
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = GlassTokens.spaceSm),
                    verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm),
                ) {
                    // Pending posts banner
                    if (pendingCount > 0) {
                        // When pendingCount is above zero, the banner is always the first row,
                        // above any skeletons or cards.
                        item {
                            PendingPostsBanner(count = pendingCount)
                        }
                    }

                    // Placeholder cards while the first load runs with nothing to show yet.
                    if (isLoading && items.isEmpty()) {
                        // Three placeholder cards fill the list only during a load that has no
                        // items yet; as soon as items arrive, the condition fails and the real
                        // cards replace them.
                        items(3) { FeedSkeletonCard() }
                    }

                    // No key is given, so each row is identified by its position in items. The
                    // card type is chosen from item.kind.
                    items(items) { item ->
                        when (item.kind) {
                            // A tap opens the ride story only when rideId is set. When profileId
                            // is null, onProfileClick is null rather than a no-op lambda, which
                            // lets the card tell that no profile link exists.
                            FeedItemKind.RIDE_STORY   -> StoryKindCard(
                                item = item,
                                onClick = { item.rideId?.let(onRideStoryClick) },
                                onProfileClick = item.profileId?.let { { onMemberClick(it) } }
                            )
                            // The post and its callbacks are written into FeedPostDetailNav before
                            // onPostClick is called, so whatever that opens finds them already
                            // filled.
                            FeedItemKind.FEED_POST    -> FeedPostKindCard(
                                item = item,
                                onClick = {
                                    FeedPostDetailNav.pendingItem = item
                                    FeedPostDetailNav.onDeletePost = feedViewModel::deleteFeedPost
                                    onPostClick()
                                },
                                onProfileClick = item.profileId?.let { { onMemberClick(it) } },
                                onReactEmoji  = { emoji -> feedViewModel.toggleReaction(item, emoji) },
                                onRemoveEmoji = { emoji -> feedViewModel.toggleReaction(item, emoji) },
                                onCommentTap = {
                                    commentTargetItem = item
                                    feedViewModel.loadComments(item.reactionTargetType, item.id)
                                    showComments = true
                                }
                            )
                            // Photo posts reuse the text-post paths: the same detail hand-off
                            // through FeedPostDetailNav, the same toggleReaction for adding and
                            // removing an emoji, and the same comment flow. Tapping comments sets
                            // the target, starts loadComments with the item's reactionTargetType
                            // and id, and then opens the sheet.
                            FeedItemKind.FEED_PHOTO_POST -> PhotoPostKindCard(
                                item = item,
                                onClick = {
                                    FeedPostDetailNav.pendingItem = item
                                    FeedPostDetailNav.onDeletePost = feedViewModel::deleteFeedPost
                                    onPostClick()
                                },
                                onProfileClick = item.profileId?.let { { onMemberClick(it) } },
                                onReactEmoji  = { emoji -> feedViewModel.toggleReaction(item, emoji) },
                                onRemoveEmoji = { emoji -> feedViewModel.toggleReaction(item, emoji) },
                                onCommentTap = {
                                    commentTargetItem = item
                                    feedViewModel.loadComments(item.reactionTargetType, item.id)
                                    showComments = true
                                }
                            )
                            // Activities navigate by passing item.id directly to onActivityClick,
                            // without going through FeedPostDetailNav.
                            FeedItemKind.ACTIVITY     -> ActivityKindCard(
                                item = item,
                                onClick = { onActivityClick(item.id) },
                                onProfileClick = item.profileId?.let { { onMemberClick(it) } }
                            )
                        }
                    }
                    // Footer
                    item {
                        // The footer is composed once the end of the list is on screen, which asks
                        // for the next page, and asks again when a load or refresh that held it back
                        // ends; loadMore does nothing while the last page had no more.
                        if (items.isNotEmpty()) LaunchedEffect(items.size, isLoading, isRefreshing) { feedViewModel.loadMore() }
                        when {
                            // The paging indicator takes priority. The end-of-feed text shows only
                            // when items exist and no first load is running, and in any other case
                            // the footer is empty.
                            isLoadingMore -> LoadingIndicator(modifier = Modifier.fillMaxWidth())
                            items.isNotEmpty() && !isLoading -> Text(
                                text = "You've reached the end of the feed",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 16.dp)
                            )
                            else -> {}
                        }
                    }
                }
            }
        }

        // Compose FAB (glass material)
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(GlassTokens.spaceMd)
        ) {
            // The button only sets showComposePost; the sheet itself is composed at the end of
            // FeedScreen, outside this Box.
            GlassFAB(
                icon = Icons.Filled.Add,
                onClick = { showComposePost = true },
                contentDescription = "New post"
            )
        }

        // This host sits higher (spaceXl) than the one in the empty layout (spaceMd), and both
        // share the same snackbarHostState.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = GlassTokens.spaceXl)
        )
    }

    // Comments sheet
    if (showComments && commentTargetItem != null) {
        // onSubmit and onDelete read commentTargetItem when they are called, not when the sheet is
        // built. Because dismissing clears it, a callback fired after onDismiss would hit the !!.
        // Deleting passes the comment id along with the target's type and id.
        CommentsSheet(
            comments = comments,
            isLoading = isLoadingComments,
            currentUserId = feedViewModel.currentUserId,
            onSubmit = { text -> feedViewModel.createComment(commentTargetItem!!.reactionTargetType, commentTargetItem!!.id, text) },
            onDelete = { id -> feedViewModel.deleteComment(id, commentTargetItem!!.reactionTargetType, commentTargetItem!!.id) },
            onDismiss = { showComments = false; commentTargetItem = null }
        )
    }

    // Compose post sheet (photo, video)
    if (showComposePost) {
        // In Club mode, the sheet preselects just that club. Any other mode reaching this line, in
        // practice Ride since None returned earlier, falls back to the profile's
        // defaultVoiceClubIds.
        val activeClubIds = when (val m = feedMode) {
            is FeedMode.Club -> listOf(m.clubId)
            else -> defaultVoiceClubIds
        }
        // Both submit handlers start the upload and then close the sheet right away without
        // waiting for it to finish; only the video path also passes the Android context to the
        // view model.
        ComposePostSheet(
            isUploading = isUploading,
            clubs = clubs,
            defaultClubIds = activeClubIds,
            onSubmitPhoto = { imageData, text, lat, lng, locName, clubIds ->
                feedViewModel.createPhotoPost(imageData, text, lat, lng, locName, clubIds)
                showComposePost = false
            },
            onSubmitVideo = { videoUri, durationS, text, lat, lng, locName, clubIds ->
                feedViewModel.createVideoPost(videoUri, durationS, text, lat, lng, locName, clubIds, context)
                showComposePost = false
            },
            onDismiss = { showComposePost = false }
        )
    }
}

/**
 * Draws a single row from the count it is given and reads no state of its own.
 */
@Composable
private fun PendingPostsBanner(count: Int) {
    // 1 gives "1 post waiting to upload" and 3 gives "3 posts waiting to upload"; the caller shows
    // the banner only for counts above zero, so 0 never reaches this text.
    val label = if (count == 1) "1 post waiting to upload" else "$count posts waiting to upload"
    // Modifier order matters here: the outer 16dp horizontal padding is applied first, so the
    // rounded clip and background sit inside that margin. The 12dp and 10dp padding applied after
    // them spaces the content inside the filled area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The icon has no content description because the text next to it already says what the
        // banner means.
        Icon(
            imageVector = Icons.Filled.CloudUpload,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Medium
        )
        // The weighted spacer takes all spare width, which pushes the "Pending" label to the row's
        // trailing edge.
        Spacer(Modifier.weight(1f))
        Text(
            text = "Pending",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
            fontWeight = FontWeight.SemiBold
        )
    }
}
