package org.bravorix.android.features.groupride.viewmodel

import androidx.compose.ui.graphics.Color
import com.google.android.gms.maps.model.LatLng
import java.time.Instant

/** A rider's latest shared position on the live map. */
data class LiveParticipant(
    val userId: Int,
    val displayName: String,
    val profilePicture: String?,
    val latitude: Double,
    val longitude: Double,
    val color: Color,
    val isStale: Boolean,
    val recordedAt: Instant?,
)

/** A rider's recorded track, drawn on the map after the ride. */
data class SummaryTrack(
    val userId: Int,
    val displayName: String,
    val profilePicture: String?,
    val color: Color,
    val points: List<LatLng>,
)

private val riderColors = listOf(
    Color(0xFFE53935), Color(0xFF1E88E5), Color(0xFF43A047), Color(0xFFFB8C00),
    Color(0xFF8E24AA), Color(0xFF00ACC1), Color(0xFFD81B60), Color(0xFF6D4C41),
)

/** The same rider always gets the same colour. */
fun colorForUserId(userId: Int): Color = riderColors[Math.floorMod(userId, riderColors.size)]

/** Decodes an encoded polyline (5-digit precision); throws on a truncated string. */
fun decodePolyline(encoded: String): List<LatLng> {
    val points = mutableListOf<LatLng>()
    var index = 0
    var lat = 0
    var lng = 0
    while (index < encoded.length) {
        val delta = IntArray(2)
        for (i in 0..1) {
            var shift = 0
            var result = 0
            var b: Int
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1F) shl shift)
                shift += 5
            } while (b >= 0x20)
            delta[i] = if (result and 1 != 0) (result shr 1).inv() else result shr 1
        }
        lat += delta[0]
        lng += delta[1]
        points.add(LatLng(lat / 1e5, lng / 1e5))
    }
    return points
}
