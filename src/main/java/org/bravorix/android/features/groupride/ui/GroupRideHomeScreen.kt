/*
 * Shows a list of group rides drawn from a view model's state flows. Above the list sit filter
 * chips that switch the scope, a button to host a ride and an error line, and the content area
 * shows a spinner, an empty state or the list. GroupRideHomeScreen collects four flows and calls
 * loadRides each time the screen reaches STARTED. It hands each ride to GroupRideCard with lambdas
 * that call back into the view model for RSVP and cancel. GroupRideCard lays out one ride and uses
 * StatusChip to color its status label, while taps on a card or on the add button go out through
 * the navigation callbacks.
 */
package org.bravorix.android.features.groupride.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.bravorix.android.features.groupride.data.model.GroupRide
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.glass.glassColors

/**
 * Each pair maps the scope key, which is passed to viewModel.setScope and compared with
 * selectedScope, to the chip label; list order is chip order from left to right.
 */
private val scopes = listOf(
    "upcoming" to "Upcoming",
    "past" to "Past",
    "mine" to "My Rides"
)

/**
 * viewModel defaults to one from hiltViewModel, so callers normally pass only the two navigation
 * callbacks; onNavigateToRideDetail receives the tapped ride's id.
 */
@Composable
fun GroupRideHomeScreen(
    viewModel: GroupRideViewModel = hiltViewModel(),
    onNavigateToRideDetail: (Int) -> Unit,
    onNavigateToCreateRide: () -> Unit
) {
    // Each collectAsState subscribes while this composable is in composition and recomposes the
    // screen on every emission of its flow.
    val rides by viewModel.rides.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val selectedScope by viewModel.selectedScope.collectAsState()
    val gc = glassColors()

    // Runs the view model work only while the screen is at least STARTED.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so the effect restarts only if the owner changes; repeatOnLifecycle
    // cancels the block below STARTED and runs it again on return, so loadRides is called again
    // each time the screen comes back to the foreground.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.loadRides()
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = GlassTokens.spaceMd, vertical = GlassTokens.spaceSm),
            horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)
        ) {
            // A chip is selected only when its key equals selectedScope, so a scope value not in
            // the list leaves all three chips unselected.
            scopes.forEach { (scope, label) ->
                FilterChip(
                    selected = scope == selectedScope,
                    onClick = { viewModel.setScope(scope) },
                    label = { Text(label) }
                )
            }
            // The weighted spacer takes all leftover width, which pushes the button to the right
            // end of the row.
            Spacer(Modifier.weight(1f))
            FloatingActionButton(
                onClick = onNavigateToCreateRide,
                modifier = Modifier.size(40.dp),
                containerColor = MaterialTheme.colorScheme.primary
            ) {
                Icon(Icons.Filled.Add, contentDescription = "Host a Ride", modifier = Modifier.size(20.dp))
            }
        }

        // Shown whenever error is non-null, including while rides from an earlier load stay listed
        // below it.
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = GlassTokens.spaceMd)
            )
        }

        // The full-screen spinner appears only before anything is listed. For example, isLoading
        // true with no rides gives the spinner, isLoading false with no rides gives the empty
        // state, and isLoading true with 20 rides keeps the list and adds a footer spinner.
        if (isLoading && rides.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (rides.isEmpty()) {
            // Reached whenever loading has finished with no rides, even after a failure, so the
            // error text and this message can show together.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = Icons.Filled.Groups,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = gc.onGlassSecondary
                    )
                    Spacer(Modifier.height(GlassTokens.spaceMd))
                    Text(
                        text = "No rides yet",
                        color = gc.onGlassSecondary,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = "Create a group ride to get started!",
                        color = gc.onGlassSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(
                    horizontal = GlassTokens.spaceMd,
                    vertical = GlassTokens.spaceSm
                ),
                verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm)
            ) {
                // Rows are keyed by ride id so each keeps its identity when the list changes; ids
                // must be unique within rides, because LazyColumn rejects duplicate keys.
                items(items = rides, key = { it.id }) { ride ->
                    GroupRideCard(
                        ride = ride,
                        onClick = { onNavigateToRideDetail(ride.id) },
                        onRsvp = { status -> viewModel.rsvp(ride, status) },
                        onCancel = { viewModel.cancelRide(ride) }
                    )
                }
                // Reaching the end of the list asks for the next page.
                item { LaunchedEffect(rides.size, isLoading) { if (!isLoading) viewModel.loadMore() } }
                // The item above is composed only once it scrolls into view. Its effect reruns
                // whenever rides.size or isLoading changes and calls loadMore each time isLoading
                // is false at that moment. This footer spinner shows during any load once rides
                // are already listed.
                if (isLoading) {
                    item {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }
            }
        }
    }
}

/**
 * onRsvp and onCancel default to null, so a card built with only ride and onClick shows no action
 * row; the home screen passes both for every card.
 */
@Composable
fun GroupRideCard(
    ride: GroupRide,
    onClick: () -> Unit,
    onRsvp: ((String) -> Unit)? = null,
    onCancel: (() -> Unit)? = null
) {
    val gc = glassColors()
    GlassCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
    ) {
        Column(modifier = Modifier.padding(GlassTokens.spaceMd)) {
            // Top row: status chip + start time
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusChip(ride.status, ride.statusDisplay)
                Spacer(Modifier.weight(1f))
                // Keeps the first 16 characters and turns T into a space, so "YYYY-MM-DDTHH:MM:SS"
                // becomes "YYYY-MM-DD HH:MM" and any seconds or offset are dropped; shorter
                // strings are shown whole.
                ride.startTime?.let { time ->
                    Text(
                        text = time.take(16).replace("T", " "),
                        color = gc.onGlassSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(Modifier.height(GlassTokens.spaceXs))

            // Title
            Text(
                text = ride.title,
                color = gc.onGlass,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )

            Spacer(Modifier.height(GlassTokens.spaceXs))

            // Ride type and pace
            Row(
                horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceMd)
            ) {
                // Joins the two display strings around a bullet character, for example "Road •
                // Social".
                Text(
                    text = ride.rideTypeDisplay + " \u2022 " + ride.groupPaceDisplay,
                    color = gc.onGlassSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Location
            ride.startLocationName?.let { location ->
                if (location.isNotEmpty()) {
                    // The location line is skipped both when startLocationName is null and when it
                    // is an empty string.
                    Text(
                        text = location,
                        color = gc.onGlassSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            Spacer(Modifier.height(GlassTokens.spaceXs))

            // Bottom row: participant count + organizer
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted spacer below pushes the organizer to the right end, so the count
                // and the organizer sit at opposite ends of the row.
                Text(
                    text = "${ride.participantCount} participants",
                    color = gc.onGlassSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.weight(1f))
                ride.organizerName?.let { name ->
                    Text(
                        text = "by $name",
                        color = gc.onGlassSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // RSVP and cancel are offered while the ride can still change; the server refuses a
            // cancel from anyone but the organizer.
            if (onRsvp != null && (ride.isScheduled || ride.isActive)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only an exact "accepted" offers Not going, which sends "declined"; any other
                    // value, including null or "declined", offers Going, which sends "accepted".
                    if (ride.userStatus == "accepted") {
                        TextButton(onClick = { onRsvp("declined") }) { Text("Not going") }
                    } else {
                        TextButton(onClick = { onRsvp("accepted") }) { Text("Going") }
                    }
                    Spacer(Modifier.weight(1f))
                    // The cancel button appears whenever onCancel is given; because the home
                    // screen always passes it, every scheduled or active card shows it.
                    onCancel?.let { TextButton(onClick = it) { Text("Cancel ride") } }
                }
            }
        }
    }
}

@Composable
fun StatusChip(status: String, label: String) {
    // Maps the raw status key to a theme color; an unknown key falls back to outline, the same
    // color as completed.
    val color = when (status) {
        "active" -> MaterialTheme.colorScheme.primary
        "completed" -> MaterialTheme.colorScheme.outline
        "scheduled" -> MaterialTheme.colorScheme.secondary
        "cancelled" -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.outline
    }

    // The background is the status color at 15% alpha, and the label is drawn in the full color.
    Surface(
        shape = MaterialTheme.shapes.small,
        color = color.copy(alpha = 0.15f)
    ) {
        // label is the display string rather than the status key, and it is uppercased before
        // drawing.
        Text(
            text = label.uppercase(),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = color,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
