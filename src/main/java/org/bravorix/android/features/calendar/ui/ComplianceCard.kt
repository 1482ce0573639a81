/*
 * Builds a card that compares a workout's planned and actual figures and scores how closely they
 * match. The compliance percentage sets the color of the large headline number. It also places a
 * marker on a gradient gauge. A fixed set of metric rows follows, plus optional power and
 * heart-rate rows. Each row is drawn by MetricRow, and durations in seconds are formatted by
 * formatTime.
 */
package org.bravorix.android.features.calendar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.bravorix.android.features.calendar.data.model.WorkoutCompliance

@Composable
fun ComplianceCard(compliance: WorkoutCompliance, modifier: Modifier = Modifier) {
    val pct = compliance.compliancePct
    // Both ends of 85–115 are inclusive and count as green. Anything above 115 is amber, anything
    // below 85 is red, and null is gray; for example, 115.5 is amber and 84.9 is red. Only the
    // headline number uses this color.
    val pctColor = when {
        pct == null -> Color.Gray
        pct in 85.0..115.0 -> Color(0xFF5CB85C)
        pct > 115.0 -> Color(0xFFF0AD4E)
        else -> Color(0xFFD9534F)
    }

    Column(
        modifier = modifier.padding(top = 16.dp)
    ) {
        Divider(color = Color(0xFFEEEEEE))
        Spacer(Modifier.height(16.dp))

        Text(
            "COMPLIANCE",
            color = Color(0xFF888888),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp
        )
        Spacer(Modifier.height(8.dp))

        // gauge bar
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xFFD9534F), Color(0xFFF0AD4E),
                            Color(0xFF5CB85C), Color(0xFF5CB85C),
                            Color(0xFFF0AD4E), Color(0xFFD9534F)
                        )
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // With a null percentage the gradient bar is still drawn, but it has no marker.
            if (pct != null) {
                // Maps 0–150% onto the bar, clamping values outside that range to the ends. The
                // offset is taken against the bar's measured width, less the marker's, so 150%
                // still shows. Example: on a 303dp bar, 100% gives 0.667 and the marker sits 200dp in.
                val fraction = (pct.coerceIn(0.0, 150.0) / 150.0).toFloat()
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = (maxWidth - 3.dp) * fraction)
                        .width(3.dp)
                        .height(26.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFF1A1A1A))
                )
            }
        }

        // toInt truncates toward zero, so 99.7 shows as "99%".
        if (pct != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                "${pct.toInt()}%",
                color = pctColor,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            // A null basis is shown as "duration".
            Text(
                "Based on ${compliance.basis ?: "duration"}",
                color = Color(0xFF888888),
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
        }

        Spacer(Modifier.height(14.dp))

        // Both durations go through formatTime, so a missing, zero or negative value shows "—".
        MetricRow(
            "Duration",
            formatTime(compliance.planned?.durationS),
            formatTime(compliance.actual?.durationS),
            compliance.diffs?.durationPct
        )
        // The planned TSS is printed as stored, while the actual TSS is truncated to a whole
        // number.
        MetricRow(
            "TSS",
            compliance.planned?.tss?.let { "$it" } ?: "—",
            compliance.actual?.tss?.let { "${it.toInt()}" } ?: "—",
            compliance.diffs?.tssPct
        )
        // Distance always has "—" in the planned and diff columns.
        MetricRow(
            "Distance",
            "—",
            compliance.actual?.distanceKm?.let { "%.1f km".format(it) } ?: "—",
            null
        )
        // This row appears only when an actual average power exists. Its planned column shows the
        // target zone with "zone" replaced by "Z", so "zone3" becomes "Z3".
        compliance.actual?.avgPower?.let {
            MetricRow(
                "Avg Power",
                compliance.planned?.targetZone?.replace("zone", "Z") ?: "—",
                "${it.toInt()}W",
                null
            )
        }
        // NP and Avg HR rows are optional in the same way and have no planned value or diff.
        compliance.actual?.npWatts?.let {
            MetricRow("NP", "—", "${it.toInt()}W", null)
        }
        compliance.actual?.avgHr?.let {
            MetricRow("Avg HR", "—", "${it.toInt()} bpm", null)
        }
    }
}

@Composable
private fun MetricRow(label: String, plan: String, actual: String, diff: Double?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label takes all spare width, which pushes the plan, actual and diff columns to the
        // right edge.
        Text(
            label,
            color = Color.Gray,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f)
        )
        Text(plan, color = Color(0xFF999999), fontSize = 13.sp)
        Spacer(Modifier.width(12.dp))
        Text(actual, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(8.dp))
        if (diff != null) {
            // Only a strictly positive diff is green and gets a "+" prefix. A negative value keeps
            // the minus sign from toInt. For example, 12.6 gives "+12%" in green, while -0.4
            // truncates to "0%" in red.
            val diffColor = if (diff > 0) Color(0xFF5CB85C) else Color(0xFFD9534F)
            Text(
                "${if (diff > 0) "+" else ""}${diff.toInt()}%",
                color = diffColor,
                fontSize = 12.sp
            )
        } else {
            Text("—", color = Color(0xFF888888), fontSize = 12.sp)
        }
    }
    // The divider sits outside the Row, so it spans the full width under each metric.
    Divider(color = Color(0xFFF5F5F5))
}

private fun formatTime(seconds: Int?): String {
    // A missing, zero or negative duration shows as "—".
    if (seconds == null || seconds <= 0) return "—"
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    // Hours appear only when at least one full hour exists. For example, 3725 seconds gives
    // "1:02:05" and 125 seconds gives "2:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s)
           else "%d:%02d".format(m, s)
}
