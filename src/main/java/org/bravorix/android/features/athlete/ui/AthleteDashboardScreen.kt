/*
 * Shows an athlete's weekly dashboard from the view model's summary and loading state. A loading
 * view is shown until loading finishes. Then a scrolling column shows a hero card for the last
 * seven days, a goals card (only when the summary has goal progress), a list of recent rides, and
 * a button that calls the navigation callback. Distance, elevation, time and trend text come
 * ready-formatted from view-model getters. Goal and ride values are converted here, with distance
 * divided by 1000 for km and time by 3600 for hours.
 */
package org.bravorix.android.features.athlete.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.automirrored.filled.TrendingFlat
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.features.athlete.data.RecentActivity
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.theme.accent
import org.bravorix.android.ui.theme.error
import org.bravorix.android.ui.theme.success

@Composable
fun AthleteDashboardScreen(
    onNavigateToProfile: () -> Unit = {},
    viewModel: AthleteViewModel = hiltViewModel(),
) {
    // Both flows are collected as Compose state, so each new emission recomposes the screen;
    // summary may be null, and every read of it below has a fallback.
    val summary by viewModel.summary.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val cs = MaterialTheme.colorScheme

    // Returning early skips the whole dashboard while loading, so only the loading view is on
    // screen and no summary fields are read.
    if (isLoading) {
        LoadingView()
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(GlassTokens.spaceMd),
        verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceMd),
    ) {
        // Hero weekly summary card
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(GlassTokens.radiusMedium),
            colors = CardDefaults.cardColors(
                containerColor = cs.primary,
            ),
        ) {
            Column(Modifier.padding(20.dp)) {
                Text(
                    "Last 7 Days",
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        viewModel.getDistanceKm(),
                        color = Color.White,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "km",
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                    Spacer(Modifier.width(12.dp))
                    // The trend label's first character picks both the badge colour here and the
                    // icon below. The two `when` blocks test the same prefixes and must change
                    // together. For example, a label starting with "+" gets the success colour and
                    // the rising icon, while a label with neither sign stays translucent white
                    // with a flat icon.
                    val trendText = viewModel.getTrendLabel()
                    // This colour also tints the chip background at 15% alpha, so the icon, text
                    // and container all follow the trend sign.
                    val badgeColor = when {
                        trendText.startsWith("+") -> success
                        trendText.startsWith("-") -> error
                        else -> Color.White.copy(alpha = 0.5f)
                    }
                    AssistChip(
                        onClick = {},
                        label = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Matches the prefix checks of `badgeColor` above, giving one icon
                                // per colour case.
                                val trendIcon = when {
                                    trendText.startsWith("+") -> Icons.AutoMirrored.Filled.TrendingUp
                                    trendText.startsWith("-") -> Icons.AutoMirrored.Filled.TrendingDown
                                    else -> Icons.AutoMirrored.Filled.TrendingFlat
                                }
                                Icon(trendIcon, null, Modifier.size(14.dp), tint = badgeColor)
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    trendText,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = badgeColor,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        },
                        modifier = Modifier.padding(bottom = 6.dp),
                        colors = AssistChipDefaults.assistChipColors(
                            containerColor = badgeColor.copy(alpha = 0.15f),
                        ),
                    )
                }
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = Color.White.copy(alpha = 0.2f))
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    // The ride count falls back to 0 when the summary is null. The other two stats
                    // come pre-formatted from the view model.
                    MiniStat("Rides", "${summary?.last7RideCount ?: 0}", Color.White)
                    MiniStat("Elevation", viewModel.getElevationFormatted(), Color.White)
                    MiniStat("Time", viewModel.getTimeFormatted(), Color.White)
                }
            }
        }

        // Goals progress
        summary?.goalsProgress?.let { gp ->
            GlassCard {
                Column {
                    Text(
                        "This Week — Goals",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Distance shows the current value to one decimal and the target as whole km.
                    // Progress is only divided when the target is positive, so a zero target gives
                    // an empty bar instead of a division by zero. For example, 45000 against
                    // 100000 shows "45.0 / 100 km" with progress 0.45. A ratio above 1 is passed
                    // as is, and `GoalBar` clamps it.
                    GoalBar(
                        label = "Distance",
                        current = "%.1f".format(gp.distanceCurrent / 1000.0),
                        target = "%.0f km".format(gp.distanceTarget / 1000.0),
                        progress = if (gp.distanceTarget > 0) (gp.distanceCurrent / gp.distanceTarget).toFloat() else 0f,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Elevation is shown unscaled, with current and target rounded to whole
                    // numbers and only the target labelled "m". The same positive-target guard
                    // keeps a zero target at 0f.
                    GoalBar(
                        label = "Elevation",
                        current = "%.0f".format(gp.elevationCurrent),
                        target = "%.0f m".format(gp.elevationTarget),
                        progress = if (gp.elevationTarget > 0) (gp.elevationCurrent / gp.elevationTarget).toFloat() else 0f,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Time is divided by 3600 to show hours to one decimal. The Float conversion
                    // comes before the division, so the ratio keeps its fraction. For example,
                    // 5400 against 18000 shows "1.5h / 5.0h" with progress 0.3.
                    GoalBar(
                        label = "Time",
                        current = "%.1fh".format(gp.timeCurrent / 3600.0),
                        target = "%.1fh".format(gp.timeTarget / 3600.0),
                        progress = if (gp.timeTarget > 0) gp.timeCurrent.toFloat() / gp.timeTarget else 0f,
                    )
                }
            }
        }

        // Recent activities
        GlassCard {
            // A null summary turns into an empty list here, so the card shows the "No recent
            // rides" placeholder instead of failing.
            val activities = summary?.recentActivities ?: emptyList()
            Column {
                Text(
                    "Recent Rides",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                if (activities.isEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(vertical = 12.dp),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.DirectionsBike, null, tint = cs.outline)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "No recent rides",
                            color = cs.outline,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    // A divider follows every row, including the last one, so the list always ends
                    // with a line.
                    activities.forEach { activity ->
                        MemberRecentRideRow(activity)
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                    }
                }
            }
        }

        // Link to the athlete profile
        OutlinedButton(
            onClick = onNavigateToProfile,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Default.Flag, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Manage Goals")
        }
    }
}

/**
 * Shows one stat with the value on top and its label below. The label uses the same colour at 60%
 * alpha, so with white on the primary-coloured hero card the label stays dimmer than the value.
 */
@Composable
private fun MiniStat(label: String, value: String, color: Color) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            value,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = color,
        )
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = color.copy(alpha = 0.6f),
        )
    }
}

/**
 * Shows one goal row: the label on the left, "current / target" on the right, and a thin
 * accent-coloured bar below. Callers pass progress unclamped and may pass a value above 1. The
 * bar's lambda clamps it to 0..1, so overshooting goals draw a full bar and negative values an
 * empty one.
 */
@Composable
private fun GoalBar(label: String, current: String, target: String, progress: Float) {
    val cs = MaterialTheme.colorScheme
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = cs.onSurfaceVariant)
            Text("$current / $target", style = MaterialTheme.typography.labelSmall, color = cs.onSurfaceVariant)
        }
        Spacer(Modifier.height(4.dp))
        LinearProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp),
            color = accent,
            trackColor = cs.outlineVariant,
        )
    }
}

/**
 * Shows one recent activity as a bike icon, a title that takes the free width, and a right-aligned
 * column with distance and moving time. The title falls back from name to activity type to "Ride"
 * when earlier values are null. Each stat line appears only when its field is non-null, so a ride
 * with neither field has an empty right column.
 */
@Composable
internal fun MemberRecentRideRow(activity: RecentActivity) {
    val cs = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Filled.DirectionsBike, null, Modifier.size(18.dp), tint = cs.primary)
        Spacer(Modifier.width(8.dp))
        // Weight 1f makes the title fill whatever width is left, which pushes the stats column to
        // the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                activity.name ?: activity.activityType ?: "Ride",
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Distance is divided by 1000 and shown to one decimal, so 12345 becomes "12.3 km".
            activity.distance?.let {
                Text(
                    "%.1f km".format(it / 1000.0),
                    style = MaterialTheme.typography.labelSmall,
                    color = cs.onSurfaceVariant,
                )
            }
            activity.movingTime?.let {
                // Moving time is split into hours and leftover minutes, and seconds are dropped.
                // With whole-second values, 3725 gives h=1, m=2 and shows "1h 2m". The hours part
                // is left out when h is 0, so 125 shows "2m".
                val h = it / 3600
                val m = (it % 3600) / 60
                Text(
                    "${if (h > 0) "${h}h " else ""}${m}m",
                    style = MaterialTheme.typography.labelSmall,
                    color = cs.outline,
                )
            }
        }
    }
}
