/*
 * Draws a workout profile as a row of bars with a minute axis beneath it. Segments are first
 * expanded into bars, each with a zone and a duration in seconds. The composable then gives each
 * bar a width in proportion to its share of the total time, and a height and color looked up by
 * its zone. The axis labels come from that same total, so both rows use one time scale.
 */
package org.bravorix.android.features.calendar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.bravorix.android.features.calendar.data.model.Interval

/**
 * A bar whose zone is not a key here is drawn gray. The fallback branch in expandIntervals can
 * produce such a zone.
 */
private val zoneColors = mapOf(
    "zone1" to Color(0xFFB0B0B0),
    "zone2" to Color(0xFF4A90D9),
    "zone3" to Color(0xFF5CB85C),
    "zone4" to Color(0xFFF0AD4E),
    "zone5" to Color(0xFFD9534F),
    "zone6" to Color(0xFF1A1A1A)
)

/**
 * These are fractions of the chart height, rising with the zone. An unknown zone gets 0.45, the
 * same as zone2.
 */
private val zoneHeights = mapOf(
    "zone1" to 0.25f,
    "zone2" to 0.45f,
    "zone3" to 0.60f,
    "zone4" to 0.80f,
    "zone5" to 0.90f,
    "zone6" to 1.00f
)

/**
 * Returns a "zoneN" key. Null and unrecognised names become zone2. Any string starting with "zone"
 * passes through unchanged, even one missing from both maps, such as "zone7".
 */
private fun normalizeZone(zone: String?): String {
    if (zone == null) return "zone2"
    if (zone.startsWith("zone")) return zone
    return when (zone.lowercase()) {
        "anaerobic", "neuromuscular" -> "zone6"
        "vo2max", "vo2_max" -> "zone5"
        "threshold", "lactate_threshold" -> "zone4"
        "tempo" -> "zone3"
        "endurance" -> "zone2"
        "recovery" -> "zone1"
        else -> "zone2"
    }
}

private data class Bar(val zone: String, val duration: Int)

/**
 * Each segment adds its bars in order, and defaults fill in missing durations and counts.
 */
private fun expandIntervals(intervals: List<Interval>): List<Bar> {
    val bars = mutableListOf<Bar>()
    for (seg in intervals) {
        when (seg.type) {
            "warmup" -> {
                val dur = seg.duration ?: 300
                val targetZone = normalizeZone(seg.zone)
                // Integer division leaves the remainder to the last bar, so the three bars sum to
                // dur. For example, 301 gives 100, 100 and 101.
                val third = dur / 3
                bars.add(Bar("zone1", third))
                bars.add(Bar("zone1", third))
                bars.add(Bar(targetZone, dur - third * 2))
            }
            "cooldown" -> {
                val dur = seg.duration ?: 300
                val fromZone = normalizeZone(seg.zone)
                val third = dur / 3
                // This mirrors the warmup, with the effort zone first and then two recovery bars.
                bars.add(Bar(fromZone, third))
                bars.add(Bar("zone1", third))
                bars.add(Bar("zone1", dur - third * 2))
            }
            "intervals" -> {
                val reps = seg.reps ?: 4
                val onDur = seg.onDuration ?: 180
                val offDur = seg.offDuration ?: 120
                val onZone = normalizeZone(seg.onZone ?: seg.zone)
                val offZone = normalizeZone(seg.offZone)
                // With the defaults this adds 8 bars totalling 4 × (180 + 120) = 1200 s. A reps
                // value of zero or less adds nothing.
                repeat(reps) {
                    bars.add(Bar(onZone, onDur))
                    bars.add(Bar(offZone, offDur))
                }
            }
            "steady" -> {
                bars.add(Bar(normalizeZone(seg.zone), seg.duration ?: 600))
            }
            else -> {
                // The zone is not normalized here, so a name such as "tempo" matches neither map
                // and is drawn gray at 0.45 height.
                bars.add(Bar(seg.zone ?: "zone2", seg.duration ?: 600))
            }
        }
    }
    // A bar with no time takes no width, and a weight of 0 is refused, so it is left out.
    return bars.filter { it.duration > 0 }
}

@Composable
fun IntervalChart(
    intervals: List<Interval>,
    modifier: Modifier = Modifier,
    height: Dp = 50.dp
) {
    val bars = expandIntervals(intervals)
    // The floor of 1 keeps the divisions below from dividing by zero when there are no bars.
    val total = bars.sumOf { it.duration }.coerceAtLeast(1)

    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(height),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            for (bar in bars) {
                // A 300 s bar in a 1200 s workout gets a weight of 0.25.
                val fraction = bar.duration.toFloat() / total
                val barHeightFraction = zoneHeights[bar.zone] ?: 0.45f
                val color = zoneColors[bar.zone] ?: Color.Gray

                Box(
                    modifier = Modifier
                        .weight(fraction)
                        .fillMaxHeight(barHeightFraction)
                        .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                        .background(color)
                )
            }
        }

        // Time axis
        val totalMinutes = total / 60
        // The label spacing widens as the workout gets longer. For example, 45 minutes gives a
        // label every 15 minutes.
        val step = when {
            totalMinutes <= 30 -> 10
            totalMinutes <= 60 -> 15
            else -> 30
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Labels start at 0 and stop at the last multiple of step that does not pass
            // totalMinutes. SpaceBetween spaces the labels evenly across the width, not at the
            // bars' time positions.
            var min = 0
            while (min <= totalMinutes) {
                // 90 gives "1:30" and 15 gives "0:15".
                val label = if (min >= 60) "${min / 60}:${"%02d".format(min % 60)}" else "0:${"%02d".format(min)}"
                Text(
                    text = label,
                    color = Color.Gray,
                    fontSize = 9.sp
                )
                min += step
            }
        }
    }
}
