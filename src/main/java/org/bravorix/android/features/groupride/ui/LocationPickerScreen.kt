/*
 * Lets the user pick a ride meeting point by panning a terrain map under a fixed center pin. Each
 * time the camera settles, the center is recorded and reverse-geocoded on the IO dispatcher, and
 * any earlier lookup is cancelled first. Three pieces of remembered state feed the bottom panel:
 * the center, the resolved name and a busy flag. The busy flag keeps the confirm button disabled
 * until the current lookup ends. Confirming reports the last settled center, not the live camera.
 */
package org.bravorix.android.features.groupride.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Location picker on a Google terrain map.
 *
 * The pin is fixed at the map center. When the camera stops, the center is
 * reverse-geocoded; the bottom panel shows the center and its name and reports
 * lat, lng and name via [onConfirm].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationPickerScreen(
    initialLat: Double? = null,
    initialLng: Double? = null,
    onConfirm: (lat: Double, lng: Double, name: String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each coordinate falls back on its own, so passing only initialLat pairs it with the default
    // longitude. Only the first composition's value reaches the camera and centerLatLng, because
    // both are remembered.
    val defaultCenter = LatLng(initialLat ?: 47.27, initialLng ?: 11.39) // Innsbruck-ish default

    // The camera survives configuration changes and starts at zoom 14 the first time. centerLatLng
    // and geocodedName use plain remember, so after a restore they are refilled only when the
    // effect below runs again.
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
        CameraPositionState().apply {
            position = CameraPosition.fromLatLngZoom(defaultCenter, 14f)
        }
    }

    // Track reverse-geocoded name for the confirmation panel and confirm callback
    var geocodedName by remember { mutableStateOf("") }
    var isGeocoding by remember { mutableStateOf(false) }
    // Handle to the running lookup, kept so that the next camera stop can cancel it before
    // starting its own.
    var geocodeJob by remember { mutableStateOf<Job?>(null) }
    // Map center at the last camera stop
    var centerLatLng by remember { mutableStateOf(defaultCenter) }

    // Reverse-geocode the center whenever the camera stops; a newer lookup cancels the previous one
    val isMoving = cameraPositionState.isMoving
    // Keyed on isMoving, the effect restarts both when a camera move starts and when it stops. It
    // also runs on first composition, where isMoving is false, so the initial center is geocoded
    // without any gesture.
    LaunchedEffect(isMoving) {
        // Re-reads the live state instead of the captured key, so a restart fired by the start of
        // a movement does nothing.
        if (!cameraPositionState.isMoving) {
            val target = cameraPositionState.position.target
            centerLatLng = target
            geocodeJob?.cancel()
            // Launched in the composable's scope, not the effect's, so this lookup is not
            // cancelled when the effect restarts as the next drag begins. Only the explicit cancel
            // above stops it.
            geocodeJob = scope.launch {
                // Stays true until this lookup ends, which keeps confirm disabled. Meanwhile
                // geocodedName still holds the previous stop's name.
                isGeocoding = true
                try {
                    val geocoder = android.location.Geocoder(context, java.util.Locale.getDefault())
                    // The lookup blocks on the network, so it runs off the main thread.
                    @Suppress("DEPRECATION")
                    val results = withContext(Dispatchers.IO) {
                        // Asks for at most one result. A null or empty list takes the same
                        // coordinate fallback as a missing address.
                        geocoder.getFromLocation(target.latitude, target.longitude, 1)
                    }
                    val addr = results?.firstOrNull()
                    val name = if (addr != null) {
                        buildString {
                            // Takes the most specific name present, then appends region and
                            // country. For example, locality "A", admin area "B" and country "C"
                            // give "A, B, C". With no locality, sub-locality or street, the name
                            // starts with coordinates such as "47.2700, 11.3900".
                            append(
                                addr.locality ?: addr.subLocality ?: addr.thoroughfare
                                    ?: target.let { "%.4f, %.4f".format(it.latitude, it.longitude) }
                            )
                            addr.adminArea?.let { append(", $it") }
                            addr.countryName?.let { cn -> append(", $cn") }
                        }
                    } else {
                        "%.4f, %.4f".format(target.latitude, target.longitude)
                    }
                    geocodedName = name
                } catch (_: IOException) {
                    // Fall back to raw coordinates when the lookup fails
                    geocodedName = "%.4f, %.4f".format(target.latitude, target.longitude)
                } finally {
                    // Runs on success and IOException, so the confirm button is re-enabled. A
                    // lookup cancelled by a newer stop leaves the flag to the newer lookup.
                    if (isActive) isGeocoding = false
                }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("选择位置") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Shares cameraPositionState with the effect above, so user pans drive isMoving and
            // the target read at each stop.
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraPositionState,
                properties = MapProperties(
                    mapType = MapType.TERRAIN,
                ),
                uiSettings = MapUiSettings(
                    compassEnabled = true,
                    mapToolbarEnabled = false,
                    zoomControlsEnabled = false,
                ),
            )

            // Fixed pin at the center, lifted so its tip marks the actual point
            Icon(
                imageVector = Icons.Filled.LocationOn,
                contentDescription = "Pin",
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = (-20).dp)
                    .size(40.dp),
                tint = MaterialTheme.colorScheme.error,
            )

            // Bottom sheet-like confirmation panel
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                tonalElevation = 4.dp,
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                ) {
                    Text(
                        text = "该位置将用于您的组队骑行集合点",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = centerLatLng.let {
                            // A blank name means no lookup has finished yet, so a placeholder is
                            // shown. Coordinates here use five decimals, while fallback names use
                            // four.
                            val name = if (geocodedName.isBlank()) "获取位置名称中…" else geocodedName
                            "当前中心 %.5f, %.5f — $name".format(it.latitude, it.longitude)
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Reports centerLatLng, the center at the last stop, so a tap during a drag
                    // confirms the previous stop. A blank name is replaced by a fixed label, so
                    // onConfirm never receives an empty name.
                    Button(
                        onClick = {
                            val target = centerLatLng
                            val displayName = geocodedName.ifBlank { "选定位置" }
                            onConfirm(target.latitude, target.longitude, displayName)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isGeocoding,
                    ) {
                        // Button lays its content out in a row, so the icon, spacer and label sit
                        // side by side.
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = "确认",
                            modifier = Modifier.size(24.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("确认位置")
                    }
                }
            }
        }
    }
}
