/*
 * Shows a chosen location as a card body: a pin icon with the place name, a close button that
 * clears the selection, and, once coordinates exist, a small terrain map with a marker. The three
 * MutableState values belong to the caller and are shared with it. The class implements a
 * composable function of ColumnScope, so an instance can go wherever such a content lambda is
 * expected. The states are read during composition, so any write to them, including the close
 * button's, recomposes this content.
 */
package org.bravorix.android.features.groupride.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState

internal class LocationColumnContent(
    private val locationName: MutableState<String>,
    private val locationLat: MutableState<Double?>,
    private val locationLng: MutableState<Double?>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The columnScope argument is never used; the content builds its own padded Column instead.
     */
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives this inner row all the width the close button leaves free, so a
                // long name wraps (at most two lines) instead of pushing the button out.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        imageVector = Icons.Filled.LocationOn,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                    Text(
                        text = locationName.value,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Clears the selected location
                IconButton(
                    onClick = {
                        locationName.value = ""
                        locationLat.value = null
                        locationLng.value = null
                    },
                    modifier = Modifier.size(24.dp),
                    content = {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = null,
                        )
                    },
                )
            }
            // The map appears only when both coordinates are set, and the !! reads below depend on
            // this check. Clearing the location therefore removes the map on the next
            // recomposition.
            if (locationLat.value != null && locationLng.value != null) {
                Spacer(modifier = Modifier.height(8.dp))
                // The init block runs only when this state is first remembered, at zoom 14. If the
                // coordinates change while the map stays visible, the marker moves but the camera
                // does not. After a clear, the branch leaves composition, and the next location
                // starts a fresh camera.
                val mapCameraState =
                    rememberCameraPositionState(
                        init = {
                            position = CameraPosition.fromLatLngZoom(LatLng(locationLat.value!!, locationLng.value!!), 14f)
                        },
                    )
                val mapProps = MapProperties(mapType = MapType.TERRAIN)
                // Every gesture and control is off, so the map is a fixed, non-interactive preview
                // that cannot be scrolled or zoomed away from the marker.
                val mapUiSettings =
                    MapUiSettings(
                        compassEnabled = false,
                        mapToolbarEnabled = false,
                        rotationGesturesEnabled = false,
                        scrollGesturesEnabled = false,
                        tiltGesturesEnabled = false,
                        zoomControlsEnabled = false,
                        zoomGesturesEnabled = false,
                    )
                // The size modifiers come before clip, so the 8dp rounded corners apply to the
                // 100dp-tall full-width box the map fills.
                GoogleMap(
                    modifier = Modifier.fillMaxWidth().height(100.dp).clip(RoundedCornerShape(8.dp)),
                    cameraPositionState = mapCameraState,
                    properties = mapProps,
                    uiSettings = mapUiSettings,
                    content = {
                        Marker(
                            state = MarkerState(position = LatLng(locationLat.value!!, locationLng.value!!)),
                            title = locationName.value,
                        )
                    },
                )
            }
        }
    }
}
