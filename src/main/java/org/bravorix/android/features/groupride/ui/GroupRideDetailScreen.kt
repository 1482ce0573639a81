/*
 * Draws one group ride and passes every tap to GroupRideDetailViewModel, whose flows supply the
 * ride, the feed, the dialog data and the busy flags. The screen is a chain of early exits. An
 * open slideshow replaces everything, the live map comes next, and otherwise a scaffold shows a
 * spinner or a message until the ride is loaded. The open dialog and the map toggle are local
 * remembered state, so they reset when the screen leaves composition. Location sharing starts and
 * stops a foreground service directly, and photos and route files are read into bytes here before
 * they go to the view model.
 */
package org.bravorix.android.features.groupride.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.core.service.LocationTrackingService
import org.bravorix.android.features.groupride.data.model.GroupRide
import org.bravorix.android.ui.components.UserAvatar
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassTokens
import androidx.compose.ui.unit.dp

/** Which dialog of the detail screen is open. */
private enum class DetailDialog { None, PersonalTime, Invite, EmailInvite, Route }

/**
 * One group ride: details, RSVP, organizer actions, live location sharing and map, the ride feed,
 * invites, route, photos and the slideshow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupRideDetailScreen(
    rideId: Int,
    onBack: () -> Unit,
    isConnected: Boolean,
    viewModel: GroupRideDetailViewModel = hiltViewModel(),
) {
    val ride by viewModel.ride.collectAsState()
    val feedPosts by viewModel.feedPosts.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val messageText by viewModel.messageText.collectAsState()
    val conflict by viewModel.pendingConflict.collectAsState()
    val slideshow by viewModel.slideshow.collectAsState()
    val isSlideshowLoading by viewModel.isSlideshowLoading.collectAsState()
    val isUploadingPhoto by viewModel.isUploadingPhoto.collectAsState()
    val isRouteLoading by viewModel.isRouteLoading.collectAsState()
    val snackbarEvent by viewModel.snackbarEvent.collectAsState()
    // Read from the service's own flow rather than the view model, so the share/stop button
    // follows the service itself.
    val isTracking by LocationTrackingService.isTracking.collectAsState()
    val context = LocalContext.current
    val snackbarHost = remember { SnackbarHostState() }
    // Only one dialog can be open at a time. None means that no dialog is showing.
    var dialog by remember { mutableStateOf(DetailDialog.None) }
    var showLiveMap by remember { mutableStateOf(false) }

    // Keyed on rideId, so it runs again only when the screen is composed for a different ride.
    // loadFeed itself takes no id.
    LaunchedEffect(rideId) { viewModel.loadFeed() }
    // The effect restarts whenever the event text changes. showSnackbar suspends until the
    // snackbar goes away, and only then is the event cleared. If a different event arrives
    // meanwhile, the effect restarts and the new text replaces the old one. Clearing to null lets
    // the same text be shown again later.
    LaunchedEffect(snackbarEvent) {
        snackbarEvent?.let {
            snackbarHost.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }

    // The callback reads ride when the result arrives, so nothing starts if no ride is loaded.
    // Either fine or coarse location is enough, and a refused notification permission does not
    // block sharing.
    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        val current = ride
        if (current != null && (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true)) {
            startLocationSharing(context, current)
        }
    }
    // A cancelled picker gives a null uri, and an unreadable file gives null from readBytes. In
    // both cases nothing is uploaded.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { readBytes(context, it) }?.let { viewModel.uploadRidePhoto(it) }
    }

    // Copied into a local val because a delegated property cannot be smart-cast. The null checks
    // below rely on this copy.
    val current = ride
    // Returning here replaces the whole screen with the slideshow until slideshow becomes null
    // again.
    slideshow?.let {
        RideSlideshowScreen(slideshow = it, onBack = viewModel::dismissSlideshow)
        return
    }
    // The map needs a loaded ride. If current is null, showLiveMap stays true but the detail
    // screen is shown instead.
    if (showLiveMap && current != null) {
        LiveMapScreen(rideId = current.id, rideEnded = current.isCompleted, onBack = { showLiveMap = false })
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(current?.title ?: "Group Ride", maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { padding ->
        if (current == null) {
            // With no ride: a spinner while loading, otherwise the error text, otherwise a message
            // that depends on connectivity.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (isLoading) CircularProgressIndicator()
                else Text(error ?: if (isConnected) "Ride not found" else "You are offline")
            }
            return@Scaffold
        }
        // Recomputed on every composition. A participant is someone whose status is exactly
        // "accepted", so riders with "maybe" or "declined" do not count.
        val isOrganizer = current.organizerId == viewModel.currentUserId
        val isParticipant = current.userStatus == "accepted"
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(GlassTokens.spaceMd),
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm),
        ) {
            if (!isConnected) item { Text("Offline: changes sync when you are back online", color = MaterialTheme.colorScheme.error) }
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            item { RideInfoCard(current) }
            item {
                ActionRow {
                    // RSVP buttons appear only for a scheduled or active ride. A non-participant
                    // gets Going through requestAccept, while the conflict dialog's confirm uses
                    // forceAccept instead. A non-participant also gets Maybe unless already at
                    // maybe, and Switch when the ride overlaps others.
                    if (current.isScheduled || current.isActive) {
                        if (isParticipant) {
                            // The organizer is offered no way to decline their own ride.
                            if (!isOrganizer) TextButton(onClick = { viewModel.rsvp("declined") }) { Text("Not going") }
                        } else Button(onClick = viewModel::requestAccept) { Text("Going") }
                        if (current.userStatus != "maybe" && !isParticipant) {
                            OutlinedButton(onClick = { viewModel.rsvp("maybe") }) { Text("Maybe") }
                        }
                        if (current.hasOverlappingRides && !isParticipant) {
                            OutlinedButton(onClick = viewModel::switchToRide) { Text("Switch to this ride") }
                        }
                    }
                    // My times is offered to every participant, whatever the ride's status.
                    if (isParticipant) OutlinedButton(onClick = { dialog = DetailDialog.PersonalTime }) { Text("My times") }
                }
            }
            // Start appears only when the ride is scheduled and End only when it is active. Extend
            // and Cancel appear in either of those states, Restore only when cancelled. Route
            // appears in every status.
            if (isOrganizer) item {
                ActionRow {
                    if (current.isScheduled) Button(onClick = viewModel::startRide) { Text("Start ride") }
                    if (current.isActive) Button(onClick = viewModel::endRide) { Text("End ride") }
                    if (current.isScheduled || current.isActive) {
                        // Passes 1 to extendRide, which the label presents as one hour.
                        OutlinedButton(onClick = { viewModel.extendRide(1) }) { Text("Extend 1 h") }
                        OutlinedButton(onClick = viewModel::cancelRide) { Text("Cancel ride") }
                    }
                    if (current.isCancelled) Button(onClick = viewModel::restoreRide) { Text("Restore ride") }
                    OutlinedButton(onClick = { dialog = DetailDialog.Route }) { Text("Route") }
                }
            }
            item {
                ActionRow {
                    // Sharing is offered only to participants of an active ride. The launcher asks
                    // for both location permissions, plus notifications on API 33 and later.
                    // Sharing itself starts in the launcher's callback.
                    if (current.isActive && isParticipant) {
                        if (isTracking) OutlinedButton(onClick = { stopLocationSharing(context) }) { Text("Stop sharing location") }
                        else Button(onClick = {
                            locationPermission.launch(locationPermissions())
                        }) { Text("Share my location") }
                    }
                    // For a completed ride the same map screen opens with rideEnded true and is
                    // labelled Ride tracks.
                    if (current.isActive || current.isCompleted) {
                        OutlinedButton(onClick = { showLiveMap = true }) { Text(if (current.isActive) "Live map" else "Ride tracks") }
                    }
                    if (isParticipant) {
                        // Members are requested before the dialog opens, so the dialog shows its
                        // spinner while isLoadingMembers is true.
                        OutlinedButton(onClick = {
                            viewModel.loadClubMembers(); dialog = DetailDialog.Invite
                        }) { Text("Invite members") }
                        OutlinedButton(onClick = { dialog = DetailDialog.EmailInvite }) { Text("Invite by e-mail") }
                        // Disabled while isUploadingPhoto is true, so a second pick cannot start
                        // another upload at the same time.
                        OutlinedButton(
                            onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                            enabled = !isUploadingPhoto,
                        ) { Text(if (isUploadingPhoto) "Uploading…" else "Add photo") }
                    }
                    // Slideshow is offered to everyone, whatever their RSVP, and is disabled only
                    // while a slideshow is loading.
                    OutlinedButton(onClick = viewModel::loadSlideshow, enabled = !isSlideshowLoading) { Text("Slideshow") }
                }
            }
            item { Text("Ride feed", style = MaterialTheme.typography.titleMedium) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = messageText,
                        onValueChange = viewModel::setMessageText,
                        label = { Text("Message") },
                        modifier = Modifier.weight(1f),
                    )
                    // Send stays disabled while the text is blank.
                    IconButton(onClick = viewModel::sendMessage, enabled = messageText.isNotBlank()) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                    }
                }
            }
            // Rows are keyed by post id, so each row keeps its identity when posts are inserted.
            // System posts show only their content. Voice posts show their duration, or 0 when it
            // is unknown. Other posts show their content, or an empty string when it is null.
            items(feedPosts, key = { it.id }) { post ->
                if (post.isSystem) {
                    Text(post.content.orEmpty(), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) {
                        // The avatar fallback is the sender name's first character in upper case,
                        // and an empty name gives an empty string.
                        UserAvatar(post.profilePicture, post.senderName.take(1).uppercase(), 32.dp)
                        Column {
                            Text(post.senderName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                            Text(if (post.isVoice) "Voice note (${post.audioDurationS ?: 0}s)" else post.content.orEmpty())
                        }
                    }
                }
            }
        }

        // startTime is shown as its first 16 characters with T replaced by a space, so
        // yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm. Both dismissing the dialog and Keep my
        // plan call dismissConflict.
        conflict?.let { c ->
            AlertDialog(
                onDismissRequest = viewModel::dismissConflict,
                title = { Text("Schedule conflict") },
                text = {
                    Text(
                        (if (c.conflictType == "organizer") "You organize" else "You already joined") +
                            " \"${c.rideName}\" at ${c.startTime.take(16).replace("T", " ")}."
                    )
                },
                confirmButton = { TextButton(onClick = viewModel::forceAccept) { Text("Join anyway") } },
                dismissButton = { TextButton(onClick = viewModel::dismissConflict) { Text("Keep my plan") } },
            )
        }
        // The dialogs are drawn inside the scaffold content after the list. current is non-null
        // here because of the early return above.
        when (dialog) {
            // Saving closes the dialog right away, and the view model gets both times already
            // trimmed.
            DetailDialog.PersonalTime -> PersonalTimeDialog(current, viewModel.currentUserId, { dialog = DetailDialog.None }) { s, e ->
                viewModel.updatePersonalTime(s, e); dialog = DetailDialog.None
            }
            DetailDialog.Invite -> InviteMembersDialog(viewModel, current, { dialog = DetailDialog.None })
            // Input is split on commas, spaces and semicolons, then trimmed, and empty pieces are
            // dropped, so "one, two;;three" gives three entries. The dialog closes after sending.
            DetailDialog.EmailInvite -> TextInputDialog("Invite by e-mail", "Addresses, comma separated", "", { dialog = DetailDialog.None }) {
                viewModel.sendEmailInvite(it.split(',', ' ', ';').map(String::trim).filter(String::isNotEmpty))
                dialog = DetailDialog.None
            }
            DetailDialog.Route -> RouteDialog(viewModel, current, isRouteLoading) { dialog = DetailDialog.None }
            DetailDialog.None -> Unit
        }
    }
}

/**
 * Shows start and end times in the same first-16-characters form as the conflict dialog. The end
 * part appears only when endTime exists, and blank descriptions are skipped.
 */
@Composable
private fun RideInfoCard(ride: GroupRide) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(GlassTokens.spaceMd), verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXxs)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusChip(ride.status, ride.statusDisplay)
                Spacer(Modifier.width(GlassTokens.spaceXs))
                Text(ride.rideTypeDisplay + " \u2022 " + ride.groupPaceDisplay, style = MaterialTheme.typography.bodySmall)
            }
            Text(ride.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            ride.startTime?.let { start ->
                Text(start.take(16).replace("T", " ") + (ride.endTime?.let { " – " + it.take(16).replace("T", " ") } ?: ""))
            }
            ride.startLocationName?.let { Text("Start: $it") }
            ride.endLocationName?.let { Text("End: $it") }
            ride.description?.takeIf { it.isNotBlank() }?.let { Text(it) }
            ride.clubName?.let { Text("Club: $it", style = MaterialTheme.typography.bodySmall) }
            ride.organizerName?.let { Text("Organized by $it", style = MaterialTheme.typography.bodySmall) }
            if (ride.hasRoute) {
                // The routeSource label is always included. Distance and elevation are left out
                // when they are null, and the remaining parts are joined with bullets.
                Text(listOfNotNull("Route (${ride.routeSource})", ride.routeDistanceKm, ride.routeElevationDisplay).joinToString(" \u2022 "))
            }
            Text("${ride.participantCount} going", fontWeight = FontWeight.Medium)
            ride.participants.forEach { p ->
                Text("${p.displayName} — ${p.status}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * FlowRow wraps buttons onto further lines when they do not fit the width.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ActionRow(content: @Composable () -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) { content() }
}

/**
 * Prefills from the user's own participant entry, then falls back to the ride's times, then to
 * empty text. remember has no key, so edits survive recomposition while the dialog is open.
 */
@Composable
private fun PersonalTimeDialog(ride: GroupRide, userId: Int, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    val me = ride.participants.firstOrNull { it.userId == userId }
    var start by remember { mutableStateOf(me?.personalStart ?: ride.startTime.orEmpty()) }
    var end by remember { mutableStateOf(me?.personalEnd ?: ride.endTime.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("My times") },
        text = {
            Column {
                OutlinedTextField(start, { start = it }, label = { Text("Joining at (ISO time)") })
                OutlinedTextField(end, { end = it }, label = { Text("Leaving at (ISO time)") })
            }
        },
        confirmButton = { TextButton(onClick = { onSave(start.trim(), end.trim()) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Offers only club members who are not already participants. picked starts empty each time the
 * dialog opens.
 */
@Composable
private fun InviteMembersDialog(viewModel: GroupRideDetailViewModel, ride: GroupRide, onDismiss: () -> Unit) {
    val members by viewModel.clubMembers.collectAsState()
    val isLoading by viewModel.isLoadingMembers.collectAsState()
    val already = ride.participants.map { it.userId }.toSet()
    var picked by remember { mutableStateOf(setOf<Int>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Invite members") },
        text = {
            if (isLoading) CircularProgressIndicator()
            else LazyColumn {
                // The checkbox has no handler of its own, so a tap anywhere on the row toggles the
                // member in or out of picked. Invite needs at least one pick, and it closes the
                // dialog after calling inviteMembers.
                items(members.filter { it.id !in already }, key = { it.id }) { m ->
                    Row(
                        Modifier.fillMaxWidth().clickable { picked = if (m.id in picked) picked - m.id else picked + m.id },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = m.id in picked, onCheckedChange = null)
                        UserAvatar(m.profilePicture, m.initials, 28.dp)
                        Spacer(Modifier.width(GlassTokens.spaceXs))
                        Text(m.displayName)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { viewModel.inviteMembers(picked.toList()); onDismiss() }, enabled = picked.isNotEmpty()) {
                Text("Invite")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * OK stays disabled for blank text. onDone must close the dialog itself, since confirming does not
 * dismiss it.
 */
@Composable
private fun TextInputDialog(title: String, label: String, initial: String, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    var value by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value, { value = it }, label = { Text(label) }) },
        confirmButton = { TextButton(onClick = { onDone(value) }, enabled = value.isNotBlank()) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Each action calls the view model and leaves the dialog open. Only Done or a dismiss closes it.
 * isLoading adds a spinner above the fields but does not disable them.
 */
@Composable
private fun RouteDialog(viewModel: GroupRideDetailViewModel, ride: GroupRide, isLoading: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var stravaUrl by remember { mutableStateOf(ride.stravaRouteUrl.orEmpty()) }
    var km by remember { mutableStateOf("") }
    var elevation by remember { mutableStateOf("") }
    // The chosen file is read whole into memory. Its name is the uri's last path segment, or
    // route.gpx or route.fit when there is none.
    val gpxPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { u -> readBytes(context, u)?.let { viewModel.setRouteGpx(it, u.lastPathSegment ?: "route.gpx") } }
    }
    val fitPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { u -> readBytes(context, u)?.let { viewModel.setRouteFit(it, u.lastPathSegment ?: "route.fit") } }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Route") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) {
                if (isLoading) CircularProgressIndicator()
                OutlinedTextField(stravaUrl, { stravaUrl = it }, label = { Text("Strava route link") })
                TextButton(onClick = { viewModel.setRouteStrava(stravaUrl.trim()) }, enabled = stravaUrl.isNotBlank()) { Text("Use Strava route") }
                Row {
                    TextButton(onClick = { gpxPicker.launch(arrayOf("*/*")) }) { Text("GPX file") }
                    TextButton(onClick = { fitPicker.launch(arrayOf("*/*")) }) { Text("FIT file") }
                }
                OutlinedTextField(km, { km = it }, label = { Text("Distance (km)") })
                OutlinedTextField(elevation, { elevation = it }, label = { Text("Elevation (m, optional)") })
                // Set distance needs a distance that parses as a number. An elevation that does
                // not parse is sent as null, so a distance of 42.5 with an elevation of "abc"
                // sends 42.5 and null.
                TextButton(
                    onClick = { km.toDoubleOrNull()?.let { viewModel.setRouteManual(it, elevation.toDoubleOrNull()) } },
                    enabled = km.toDoubleOrNull() != null,
                ) { Text("Set distance") }
                // Remove route is shown only when the ride already has one.
                if (ride.hasRoute) TextButton(onClick = viewModel::deleteRoute) { Text("Remove route", color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}

/**
 * Returns null when the stream cannot be opened or when reading throws. use closes the stream in
 * either case.
 */
private fun readBytes(context: Context, uri: Uri): ByteArray? =
    try { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (_: Exception) { null }

/**
 * POST_NOTIFICATIONS became a runtime permission only in API 33 (TIRAMISU), so it is requested
 * only from that version on.
 */
private fun locationPermissions(): Array<String> = buildList {
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
}.toTypedArray()

/** Starts the foreground service that shares this rider's position for the ride. */
internal fun startLocationSharing(context: Context, ride: GroupRide) {
    // ContextCompat uses startForegroundService on Android 8 and later and plain startService
    // before that. The ride id and title travel to the service as intent extras.
    ContextCompat.startForegroundService(
        context,
        Intent(context, LocationTrackingService::class.java)
            .putExtra(LocationTrackingService.EXTRA_RIDE_ID, ride.id)
            .putExtra(LocationTrackingService.EXTRA_RIDE_NAME, ride.title),
    )
}

/**
 * Sends ACTION_STOP through startService instead of calling stopService, so stopping passes
 * through the service's own command handling.
 */
internal fun stopLocationSharing(context: Context) {
    context.startService(
        Intent(context, LocationTrackingService::class.java).setAction(LocationTrackingService.ACTION_STOP)
    )
}
