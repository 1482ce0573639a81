/*
 * Shows a ride's riders on a Google map above a fixed 180 dp list, in one of two modes chosen by
 * the view model's showSummaryMap flow: a marker per participant, or a polyline per recorded
 * track. rideEnded decides whether the screen starts the view model in summary mode or polling
 * mode, and stopPolling is called when the screen leaves or the ride keys change. Camera moves
 * come from the view model's cameraTarget flow and are animated here. "Fit all" and taps on live
 * rows are handed to the view model.
 */
package org.bravorix.android.features.groupride.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import org.bravorix.android.features.groupride.viewmodel.LiveMapViewModel
import org.bravorix.android.ui.glass.GlassTokens

/**
 * Map of a ride's riders: their live positions while the ride is on (polled), or their recorded
 * tracks once it has ended.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveMapScreen(
    rideId: Int,
    rideEnded: Boolean,
    onBack: () -> Unit,
    viewModel: LiveMapViewModel = hiltViewModel(),
) {
    val participants by viewModel.participants.collectAsState()
    val showSummary by viewModel.showSummaryMap.collectAsState()
    val tracks by viewModel.summaryTracks.collectAsState()
    val cameraPositionState = rememberCameraPositionState()

    // Keyed on both rideId and rideEnded, so a change to either disposes the old effect, which
    // calls stopPolling, before the new mode starts. stopPolling is called on disposal in summary
    // mode too.
    DisposableEffect(rideId, rideEnded) {
        if (rideEnded) viewModel.enableSummaryMode(rideId) else viewModel.startPolling(rideId)
        onDispose { viewModel.stopPolling() }
    }
    // Collection lasts as long as the screen is composed. animate suspends, so the next target is
    // not collected until the previous animation has returned.
    LaunchedEffect(Unit) {
        viewModel.cameraTarget.collect { cameraPositionState.animate(it) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (showSummary) "Ride tracks" else "Live map") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = { TextButton(onClick = viewModel::fitAll) { Text("Fit all") } },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // weight(1f) gives the map all the height left after the fixed-height list below it.
            GoogleMap(modifier = Modifier.fillMaxWidth().weight(1f), cameraPositionState = cameraPositionState) {
                // showSummary is read from the view model, so the layer drawn follows its state
                // rather than the rideEnded argument.
                if (showSummary) {
                    tracks.forEach { Polyline(points = it.points, color = it.color, width = 8f) }
                } else {
                    // Stale riders are drawn at half opacity, and each pin's hue comes from the
                    // rider's colour so pins match the dots in the list.
                    participants.forEach { p ->
                        Marker(
                            state = MarkerState(position = LatLng(p.latitude, p.longitude)),
                            title = p.displayName,
                            alpha = if (p.isStale) 0.5f else 1f,
                            icon = BitmapDescriptorFactory.defaultMarker(hueOf(p.color)),
                        )
                    }
                }
            }
            // userIds are the keys, so they must be unique: LazyColumn throws if the same key
            // appears twice.
            LazyColumn(Modifier.fillMaxWidth().height(180.dp).padding(GlassTokens.spaceSm)) {
                if (showSummary) {
                    // Track rows get no status note and an empty click handler, so tapping does
                    // nothing in summary mode.
                    items(tracks, key = { it.userId }) { RiderRow(it.displayName, it.color, null) {} }
                } else {
                    items(participants, key = { it.userId }) { p ->
                        RiderRow(p.displayName, p.color, if (p.isStale) "last seen a while ago" else "live") {
                            viewModel.centerOnParticipant(p)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RiderRow(name: String, color: Color, note: String?, onClick: () -> Unit) {
    // The name takes all the remaining width, which pushes the optional note to the right end of
    // the row.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = GlassTokens.spaceXxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.size(12.dp).background(color, CircleShape))
        Spacer(Modifier.width(GlassTokens.spaceXs))
        Text(name, modifier = Modifier.weight(1f))
        note?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
    }
}

/**
 * Converts a Compose colour into the hue that defaultMarker takes. The 0..1 channels are scaled to
 * 0..255, and RGBToHSV writes the hue, in degrees from 0 to 360, into hsv[0]. Saturation and value
 * are dropped. For example, pure blue 0xFF0000FF becomes channels 0, 0, 255, which gives a hue of
 * 240.
 */
private fun hueOf(color: Color): Float {
    val hsv = FloatArray(3)
    android.graphics.Color.RGBToHSV((color.red * 255).toInt(), (color.green * 255).toInt(), (color.blue * 255).toInt(), hsv)
    return hsv[0]
}
