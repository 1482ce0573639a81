/*
 * Shows a sheet that lists rides from activeRides first and then clubs, each as a selectable feed
 * source. Tapping a row passes the matching FeedMode to onSelect and then closes the sheet through
 * onDismiss. FeedModePickerItem draws every row. The row that matches currentMode gets bold
 * primary-coloured text and a check mark. Ride rows can also carry a coloured badge from
 * rideStatusBadge and a date/time subtitle from rideTimeLabel. Either of these is left out when
 * its helper returns null.
 */
package org.bravorix.android.features.feed.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.features.groupride.data.model.GroupRide
import org.bravorix.android.ui.glass.GlassSheet
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.theme.ActiveGreen
import org.bravorix.android.ui.theme.Error

@Composable
fun FeedModePicker(
    clubs: List<Club>,
    activeRides: List<GroupRide>,
    currentMode: FeedMode,
    onSelect: (FeedMode) -> Unit,
    onDismiss: () -> Unit
) {
    GlassSheet(onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
            Text(
                "Switch Feed",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = GlassTokens.spaceMd, vertical = GlassTokens.spaceSm)
            )
            HorizontalDivider(modifier = Modifier.padding(horizontal = GlassTokens.spaceMd))

            // The list is capped at 400dp so that long lists scroll inside the sheet. The "ride_"
            // and "club_" key prefixes keep a ride and a club with the same id from producing
            // duplicate LazyColumn keys, which Compose rejects.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp),
                contentPadding = PaddingValues(bottom = GlassTokens.spaceLg)
            ) {
                // Active group rides
                items(
                    activeRides,
                    key = { "ride_${it.id}" }
                ) { ride ->
                    val badge = rideStatusBadge(ride)
                    // A row counts as selected only when the mode subtype and the id both match,
                    // so a club whose id equals the current ride's id is not marked. onSelect runs
                    // before onDismiss, so the new mode is reported before the sheet closes.
                    FeedModePickerItem(
                        icon = { Icon(Icons.Rounded.Groups, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
                        title = ride.title,
                        subtitle = rideTimeLabel(ride),
                        isSelected = currentMode is FeedMode.Ride && currentMode.rideId == ride.id,
                        onClick = {
                            onSelect(FeedMode.Ride(ride.id, ride.title))
                            onDismiss()
                        },
                        statusBadge = badge
                    )
                }
                // Clubs
                items(
                    clubs,
                    key = { "club_${it.id}" }
                ) { club ->
                    FeedModePickerItem(
                        icon = { Icon(Icons.Rounded.Group, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
                        title = club.name,
                        subtitle = null,
                        isSelected = currentMode is FeedMode.Club && currentMode.clubId == club.id,
                        onClick = {
                            onSelect(FeedMode.Club(club.id, club.name))
                            onDismiss()
                        },
                        statusBadge = null
                    )
                }
            }
        }
    }
}

/**
 * isActive is checked first, so a ride flagged both active and completed shows ACTIVE. A ride with
 * neither flag gets no badge.
 */
private fun rideStatusBadge(ride: GroupRide): RideStatusBadge? {
    return when {
        ride.isActive -> RideStatusBadge("ACTIVE", ActiveGreen)
        ride.isCompleted -> RideStatusBadge("END", Error)
        else -> null
    }
}

@Composable
private fun FeedModePickerItem(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String?,
    isSelected: Boolean,
    onClick: () -> Unit,
    statusBadge: RideStatusBadge? = null
) {
    ListItem(
        headlineContent = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long title shrink so the badge stays in view. A
                // short title keeps its natural width, so the badge sits right after it instead of
                // at the far end of the row.
                Text(
                    title,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f, fill = false)
                )
                // The spacer and badge surface are emitted only when a badge exists, so rows
                // without one show just the title.
                statusBadge?.let { badge ->
                    Spacer(Modifier.width(6.dp))
                    androidx.compose.material3.Surface(
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                        color = badge.color
                    ) {
                        RideStatusBadgeContent(badge)
                    }
                }
            }
        },
        supportingContent = subtitle?.let { { Text(it, style = MaterialTheme.typography.bodySmall) } },
        leadingContent = icon,
        trailingContent = if (isSelected) {
            { SelectedIndicator() }
        } else null,
        modifier = Modifier.clickable(onClick = onClick)
    )
}

/**
 * Builds a subtitle such as "Mon, Jan 5 09:30–11:00", or without the "–end" part when endTime is
 * null. Any missing start or parse failure returns null, and the row then shows no subtitle.
 */
private fun rideTimeLabel(ride: GroupRide): String? {
    val fmt = DateTimeFormatter.ISO_LOCAL_DATE_TIME
    // The pattern has no explicit locale, so weekday and month names follow the device's default
    // formatting locale.
    val dateFmt = DateTimeFormatter.ofPattern("EEE, MMM d")
    val timeFmt = DateTimeFormatter.ofPattern("HH:mm")
    return try {
        // take(19) keeps only the "yyyy-MM-ddTHH:mm:ss" part, so trailing fractional seconds or a
        // zone offset are ignored. Inside the try, the elvis return yields null when startTime is
        // null. A string shorter than this format fails to parse and ends up in the catch.
        val start = ride.startTime?.take(19)?.let { LocalDateTime.parse(it, fmt) } ?: return null
        val dateStr = start.format(dateFmt)
        val startTime = start.format(timeFmt)
        // A malformed endTime also throws into the catch. That drops the whole label, even when
        // the start time is valid.
        val end = ride.endTime?.let { LocalDateTime.parse(it.take(19), fmt) }
        if (end != null) "$dateStr $startTime–${end.format(timeFmt)}" else "$dateStr $startTime"
    } catch (_: Exception) { null }
}

/** A short coloured status label shown next to a ride's title. */
data class RideStatusBadge(val label: String, val color: Color)

@Composable
fun RideStatusBadgeContent(badge: RideStatusBadge) {
    /**
     * Badge text is always white on the badge's own colour, whatever the theme.
     */
    Text(
        badge.label,
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

@Composable
fun SelectedIndicator() {
    // The description "Selected" lets screen readers announce the selection. This icon appears
    // only on the selected row.
    Icon(Icons.Rounded.Check, contentDescription = "Selected", tint = MaterialTheme.colorScheme.primary)
}
