/*
 * Draws one map marker from mutable location state, reading latitude, longitude and name on each
 * composition so the marker follows changes to those values.
 */
package org.bravorix.android.features.groupride.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState

/**
 * Implementing the composable function type lets an instance be passed where composable content is
 * expected.
 */
class LocationMarkerContent(
    private val locationLat: MutableState<Double?>,
    private val locationLng: MutableState<Double?>,
    private val locationName: MutableState<String>
) : @Composable () -> Unit {
    // Only shown once a location is picked, so both coordinates are set here.
    @Composable
    override fun invoke() {
        Marker(
            state = MarkerState(position = LatLng(locationLat.value!!, locationLng.value!!)),
            title = locationName.value,
        )
    }
}
