/*
 * Renders a "Recent Rides" section that shows a muted placeholder row when there are no
 * activities, or else one row per recent activity.
 */
package org.bravorix.android.features.athlete.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.bravorix.android.features.athlete.data.MemberSummary

/**
 * Reading summary.value here ties the section to that state, so it redraws whenever the summary
 * changes.
 */
@Composable
fun RecentRidesContent(
    summary: State<MemberSummary?>,
    scheme: ColorScheme
) {
    Column {
        Text("Recent Rides", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        // A null summary and an empty list both lead to the placeholder, so the else branch always
        // has at least one activity.
        val recentActivities = summary.value?.recentActivities ?: emptyList()
        if (recentActivities.isEmpty()) {
            Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The null content description leaves the icon out of accessibility; the text
                // beside it carries the meaning.
                Icon(Icons.AutoMirrored.Filled.DirectionsBike, contentDescription = null, tint = scheme.outline)
                Spacer(Modifier.width(8.dp))
                Text("No recent rides", color = scheme.outline, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            recentActivities.forEach { activity ->
                MemberRecentRideRow(activity)
                // A divider follows every row, including the last, so three rides draw three
                // dividers.
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
            }
        }
    }
}
