/*
 * Shows the confirm panel of a location picker: a pin icon beside either a spinner during an
 * address lookup or the looked-up name, and a button that hands the map centre and that name to
 * the caller. The three state holders are only read here, so the caller owns updating them as the
 * map moves.
 */
package org.bravorix.android.features.groupride.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.LatLng

/**
 * Each MutableState's value is read during composition, so this recomposes whenever the caller
 * changes it.
 */
@Composable
fun LocationPickerConfirmContent(
    onConfirm: (Double, Double, String) -> Unit,
    isGeocoding: androidx.compose.runtime.MutableState<Boolean>,
    geocodedName: androidx.compose.runtime.MutableState<String>,
    centerLatLng: androidx.compose.runtime.MutableState<LatLng>
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.LocationOn, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
            if (isGeocoding.value) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Text("Looking up address...", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // An empty name shows a drag hint instead of a blank line, and maxLines 2 cuts
                // long addresses.
                Text(geocodedName.value.ifEmpty { "Drag map to select location" }, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
            }
        }
        // The click lambda reads the state at click time, so it sends the current centre; the
        // button stays disabled until the name is non-empty.
        Button(
            onClick = { onConfirm(centerLatLng.value.latitude, centerLatLng.value.longitude, geocodedName.value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = geocodedName.value.isNotEmpty()
        ) { Text("Use this location") }
    }
}
