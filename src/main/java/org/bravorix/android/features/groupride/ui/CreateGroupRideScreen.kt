/*
 * Shows the form for creating a group ride and keeps every field in remembered state local to this
 * composable. Choosing the meeting point or end location replaces the form with a full-screen
 * LocationPickerScreen, which writes the coordinates and name back into that state. The top-bar
 * Create action checks the text fields, then calls the suspend createRide on the view model in a
 * coroutine. On success the new ride's id goes to onCreated; on failure the message is shown and
 * the action is enabled again.
 */
package org.bravorix.android.features.groupride.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.launch
import org.bravorix.android.ui.glass.GlassTokens

/**
 * The caller supplies navigation through onBack and onCreated, and the view model is resolved by
 * Hilt unless one is passed in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateGroupRideScreen(
    onBack: () -> Unit,
    onCreated: (eventId: Int) -> Unit,
    viewModel: CreateGroupRideViewModel = hiltViewModel()
) {
    // Tied to this composition, so a pending createRide call is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var locationName by remember { mutableStateOf("") }
    // Coordinates stay null until a picker confirms, and they are set together with the name in
    // the same callback.
    var locationLat by remember { mutableStateOf<Double?>(null) }
    var locationLng by remember { mutableStateOf<Double?>(null) }
    // The defaults must match the chip keys below, or no chip would show as selected on first
    // display.
    var rideType by remember { mutableStateOf("road") }
    var groupPace by remember { mutableStateOf("no_drop") }
    // Reset only on failure; after success it stays true, so Create stays disabled while onCreated
    // navigates away.
    var isSubmitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showLocationPicker by remember { mutableStateOf(false) }

    var endLocationName by remember { mutableStateOf("") }
    var endLocationLat by remember { mutableStateOf<Double?>(null) }
    var endLocationLng by remember { mutableStateOf<Double?>(null) }
    var showEndLocationPicker by remember { mutableStateOf(false) }

    // Offsets of { it } use the picker's full width, so it slides in from the right edge and back
    // out; for example, at a width of 1080 px it starts at x = 1080.
    AnimatedVisibility(
        visible = showLocationPicker,
        enter = slideInHorizontally(initialOffsetX = { it }),
        exit = slideOutHorizontally(targetOffsetX = { it })
    ) {
        // Seeded with the current coordinates, so reopening to edit starts from the previous pick;
        // onBack closes the picker without changing any values.
        LocationPickerScreen(
            initialLat = locationLat,
            initialLng = locationLng,
            onConfirm = { lat, lng, name -> locationLat = lat; locationLng = lng; locationName = name; showLocationPicker = false },
            onBack = { showLocationPicker = false }
        )
    }

    AnimatedVisibility(
        visible = showEndLocationPicker,
        enter = slideInHorizontally(initialOffsetX = { it }),
        exit = slideOutHorizontally(targetOffsetX = { it })
    ) {
        LocationPickerScreen(
            initialLat = endLocationLat,
            initialLng = endLocationLng,
            onConfirm = { lat, lng, name -> endLocationLat = lat; endLocationLng = lng; endLocationName = name; showEndLocationPicker = false },
            onBack = { showEndLocationPicker = false }
        )
    }

    // The form leaves composition while either picker is open. Its field values survive because
    // they are remembered above this branch, but the scroll state is created inside the branch and
    // resets each time the form returns.
    if (!showLocationPicker && !showEndLocationPicker) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Create Ride") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            if (title.isBlank()) { error = "Title is required"; return@TextButton }
                            if (locationName.isBlank()) { error = "Meeting point is required"; return@TextButton }
                            if (title.length > 100) { error = "Title must be 100 characters or less"; return@TextButton }
                            if (description.length > 1000) { error = "Description must be 1000 characters or less"; return@TextButton }
                            isSubmitting = true
                            error = null
                            scope.launch {
                                // Runs only after the checks above pass, in order. The first
                                // failing check sets its message and returns, so a blank title is
                                // reported before an over-long one. Lengths are String.length, so
                                // a 101-character title gives the title message. Arguments are
                                // positional, with null in the eighth slot. The end-location
                                // values are sent even when blank or null, because that section is
                                // optional.
                                viewModel.createRide(title, description, locationName, locationLat, locationLng, rideType, groupPace, null, endLocationName, endLocationLat, endLocationLng)
                                    .onSuccess { ride -> onCreated(ride.id) }
                                    .onFailure { e -> error = e.message ?: "Failed to create ride"; isSubmitting = false }
                            }
                        },
                        enabled = !isSubmitting && title.isNotBlank() && locationName.isNotBlank()
                    ) {
                        // Enabled only when a title and meeting point are present and no request
                        // is running.
                        Text("Create")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(GlassTokens.spaceMd),
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceMd)
        ) {
            // Nothing limits the length while typing; the 100-character limit is enforced only
            // when Create is pressed.
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Ride Title") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )

            // The field shows between two and four lines, and longer text scrolls inside it; the
            // 1000-character limit is checked only on submit.
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { Text("Description") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2,
                maxLines = 4
            )

            // Meeting point
            Text("Meeting Point", style = MaterialTheme.typography.labelLarge)
            // The name is set only by the picker's confirm callback, so the card replaces this
            // button after the first confirmed location. Tapping the card reopens the picker on
            // the same state.
            if (locationName.isBlank()) {
                OutlinedButton(
                    onClick = { showLocationPicker = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Add Location")
                }
            } else {
                Card(
                    onClick = { showLocationPicker = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        modifier = Modifier.padding(GlassTokens.spaceMd),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceSmall)
                    ) {
                        Icon(Icons.Default.LocationOn, contentDescription = "Location", tint = MaterialTheme.colorScheme.primary)
                        // Long place names are cut to one line, and the weighted Spacer pushes the
                        // edit arrow to the row's end.
                        Text(locationName, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.weight(1f))
                        Icon(Icons.Default.KeyboardArrowRight, contentDescription = "Edit")
                    }
                }
            }

            // End Location (optional)
            Text("End Location (optional)", style = MaterialTheme.typography.labelLarge)
            // Nothing validates this section; a blank name here is still passed to createRide as
            // is.
            if (endLocationName.isBlank()) {
                OutlinedButton(
                    onClick = { showEndLocationPicker = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Add End Location")
                }
            } else {
                Card(
                    onClick = { showEndLocationPicker = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        modifier = Modifier.padding(GlassTokens.spaceMd),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceSmall)
                    ) {
                        Icon(Icons.Default.LocationOn, contentDescription = "End Location", tint = MaterialTheme.colorScheme.primary)
                        Text(endLocationName, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.weight(1f))
                        Icon(Icons.Default.KeyboardArrowRight, contentDescription = "Edit")
                    }
                }
            }

            Text("Ride Type", style = MaterialTheme.typography.labelLarge)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pair is an (internal key, shown label). Only the key is stored and sent.
                // Because the state holds a single key, exactly one chip is selected, and tapping
                // the selected chip again leaves it selected.
                listOf("road" to "Road", "gravel" to "Gravel", "training" to "Training").forEach { (key, label) ->
                    FilterChip(
                        selected = rideType == key,
                        onClick = { rideType = key },
                        label = { Text(label) }
                    )
                }
            }

            Text("Pace", style = MaterialTheme.typography.labelLarge)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Works like the ride-type chips: groupPace holds one key, which is sent unchanged
                // to createRide.
                listOf("no_drop" to "No Drop", "drop" to "Drop").forEach { (key, label) ->
                    FilterChip(
                        selected = groupPace == key,
                        onClick = { groupPace = key },
                        label = { Text(label) }
                    )
                }
            }

            // Editing a field does not clear the message; it is cleared only when a later Create
            // press passes validation.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // Visible from the moment Create passes validation until a failure resets
            // isSubmitting; after success it stays visible.
            if (isSubmitting) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
    }
    }
}
