/*
 * Draws a workout's power profile as a Compose Canvas chart and, optionally, a row of zone-share
 * badges under it. The chart and the badges walk the same interval list with the same duration
 * rules. An "intervals" entry expands into reps of an on segment and an off segment, and every
 * other type is one segment of duration seconds. The chart turns zone names into bar heights
 * through zoneFtpMap and into colors through zoneColor. The badges fold the same names into six
 * short labels through normalizeZone. WorkoutProfileChartWithBadges stacks the two, and the ftp
 * value only feeds the text of the reference-line label.
 */
package org.bravorix.android.features.today.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.bravorix.android.features.today.data.WorkoutInterval

/** Fraction of FTP for each zone */
private val zoneFtpMap = mapOf(
    "anaerobic" to 1.30,
    "vo2max" to 1.15,
    "threshold" to 1.0,
    "tempo" to 0.88,
    "endurance" to 0.70,
    "recovery" to 0.55,
    "zone1" to 0.55,
    "zone2" to 0.75,
    "zone3" to 0.90,
    "zone4" to 1.05,
    "zone5" to 1.20,
)

/** Zone color by name */
fun zoneColor(zone: String?): Color = when (zone) {
    "anaerobic" -> Color(0xFFE63333)
    "vo2max" -> Color(0xFFFF5940)
    "threshold" -> Color(0xFFFFCE0D)
    "tempo" -> Color(0xFF40D940)
    "endurance" -> Color(0xFF4DB3F2)
    "recovery" -> Color(0xFF999999)
    "zone1" -> Color(0xFF999999)
    "zone2" -> Color(0xFF4DB3F2)
    "zone3" -> Color(0xFF40D940)
    "zone4" -> Color(0xFFFFCE0D)
    "zone5" -> Color(0xFFFF5940)
    else -> Color(0xFF22C55E)
}

/** Zone short label */
fun zoneLabel(zone: String?): String = when (zone) {
    "anaerobic" -> "AN"
    "vo2max" -> "Z5"
    "threshold" -> "Z4"
    "tempo", "zone3" -> "Z3"
    "endurance" -> "Z2"
    "recovery", "zone1" -> "Z1"
    "zone2" -> "Z2"
    "zone4" -> "Z4"
    "zone5" -> "Z5"
    else -> ""
}

/** Zone full label */
fun zoneLabelFull(zone: String?): String = when (zone) {
    "anaerobic" -> "Anaerobic"
    "vo2max" -> "VO2max"
    "threshold" -> "Threshold"
    "tempo" -> "Tempo"
    "endurance" -> "Endurance"
    "recovery" -> "Recovery"
    "zone1" -> "Recovery"
    "zone2" -> "Endurance"
    "zone3" -> "Tempo"
    "zone4" -> "Threshold"
    "zone5" -> "VO2max"
    else -> zone?.replaceFirstChar { it.uppercase() } ?: ""
}

/**
 * Power profile chart drawn on a Canvas — each interval is a colored block whose height is its
 * fraction of FTP; warmup and cooldown are drawn as ramps.
 */
@Composable
fun WorkoutProfileChart(
    intervals: List<WorkoutInterval>,
    ftp: Double,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing at all, not even the background rectangle.
    if (intervals.isEmpty()) return

    // Calculate total duration in seconds
    val totalDuration = intervals.sumOf { interval ->
        when (interval.type) {
            "intervals" -> (interval.reps ?: 1) * ((interval.onDuration ?: 0) + (interval.offDuration ?: 0))
            else -> interval.duration ?: 0
        }
    }
    // The total in seconds divides every block width below, so a zero total returns before any
    // division by zero. Example: 3 reps of 60s on and 30s off plus a 600s warmup give 3*90+600 =
    // 870. The y-axis top, maxFtpPct, is the largest zone fraction found plus 0.05. Unknown zones
    // fall back to 1.05 (on), 0.55 (off) or 0.75 (others), so a vo2max on-zone makes the top 1.20.
    if (totalDuration == 0) return

    // Max fraction of FTP for Y axis scaling
    val maxFtpPct = intervals.flatMap { interval ->
        when (interval.type) {
            "intervals" -> listOf(
                zoneFtpMap[interval.onZone] ?: 1.05,
                zoneFtpMap[interval.offZone] ?: 0.55,
            )
            else -> listOf(zoneFtpMap[interval.zone] ?: 0.75)
        }
    }.max() + 0.05 // small padding above max

    // The measurer is remembered across recompositions and is only used for the FTP label inside
    // the Canvas.
    val textMeasurer = rememberTextMeasurer()
    val ftpLabelStyle = TextStyle(color = Color.White.copy(alpha = 0.6f), fontSize = 9.sp)

    // The caller's modifier comes before fillMaxWidth and height(120.dp). Compose size modifiers
    // are coerced to incoming constraints, so a height the caller already fixed (160dp from
    // WithBadges) wins over the 120dp.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(120.dp),
    ) {
        val w = size.width
        val h = size.height
        // Every block stands on the baseline chartH, which leaves a 16px band at the bottom. A
        // fraction maps to y = chartH*(1 - frac/maxFtpPct), so frac equal to maxFtpPct reaches the
        // top. Example: with a top of 1.25, threshold (1.0) lands at 0.2*chartH.
        val chartH = h - 16f

        // Background
        drawRect(color = Color.Black.copy(alpha = 0.15f))

        // Gridlines at FTP percentages
        listOf(0.5, 0.75, 1.0, 1.2)
            .filter { it <= maxFtpPct }
            .forEach { ftpPct ->
                val y = chartH * (1f - (ftpPct / maxFtpPct).toFloat())
                // Only levels at or below the axis top are kept, so no gridline is placed above
                // the canvas.
                drawLine(
                    color = Color.Gray.copy(alpha = 0.15f),
                    start = Offset(0f, y),
                    end = Offset(w, y),
                    strokeWidth = 1f
                )
            }

        // Dashed FTP reference line at 100%
        if (maxFtpPct >= 1.0) {
            // The dashed 100% line is drawn only when the axis reaches 1.0, which always holds
            // when any block is threshold or harder.
            val ftpY = chartH * (1f - (1.0 / maxFtpPct).toFloat())
            drawLine(
                color = Color.White.copy(alpha = 0.5f),
                start = Offset(0f, ftpY),
                end = Offset(w, ftpY),
                strokeWidth = 1.5f,
                pathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(8f, 6f), phase = 0f
                ),
            )
            // Label: "{FTP}w FTP" in small text above the line
            val ftpTextResult = textMeasurer.measure("${ftp.toInt()}w FTP", ftpLabelStyle)
            // The label sits 2px above the dashed line at the left edge. ftp is truncated by
            // toInt, so 250.9 prints as "250w FTP".
            drawText(
                textLayoutResult = ftpTextResult,
                topLeft = Offset(4f, ftpY - ftpTextResult.size.height - 2f),
            )
        }

        // xOffset is the running left edge, and each branch advances it by its own width. The
        // widths use the same duration rules as totalDuration, so together they span exactly w;
        // changing one rule without the other would leave a gap or overflow the right edge.
        var xOffset = 0f

        for (interval in intervals) {
            when (interval.type) {
                "intervals" -> {
                    // These fallbacks must match the ones used for maxFtpPct so that no block
                    // rises past the top of the chart.
                    val reps = interval.reps ?: 1
                    val onDur = interval.onDuration ?: 0
                    val offDur = interval.offDuration ?: 0
                    val onFtpFrac = zoneFtpMap[interval.onZone] ?: 1.05
                    val offFtpFrac = zoneFtpMap[interval.offZone] ?: 0.55
                    val onColor = zoneColor(interval.onZone)
                    val offColor = zoneColor(interval.offZone)

                    // A reps value of zero or less makes the range empty and draws nothing, which
                    // matches the zero it adds to the total. Example: 60s on in an 870s workout on
                    // an 870px canvas is 60px wide.
                    for (rep in 0 until reps) {
                        // ON block
                        val onW = (onDur.toFloat() / totalDuration) * w
                        val onY = chartH * (1f - (onFtpFrac / maxFtpPct).toFloat())
                        // On blocks use alpha 0.8 and off blocks 0.5, so work and rest stay
                        // distinct even when both share a zone.
                        drawRect(
                            color = onColor.copy(alpha = 0.8f),
                            topLeft = Offset(xOffset, onY),
                            size = Size(onW, chartH - onY),
                        )
                        xOffset += onW

                        // OFF block
                        val offW = (offDur.toFloat() / totalDuration) * w
                        val offY = chartH * (1f - (offFtpFrac / maxFtpPct).toFloat())
                        drawRect(
                            color = offColor.copy(alpha = 0.5f),
                            topLeft = Offset(xOffset, offY),
                            size = Size(offW, chartH - offY),
                        )
                        xOffset += offW
                    }
                }
                "warmup" -> {
                    // The warmup ramps from a fixed 0.45 of FTP up to its zone's fraction across
                    // its width.
                    val d = interval.duration?:0
                    val w2 = (d.toFloat() / totalDuration) * w
                    val startFrac = 0.45
                    val endFrac = zoneFtpMap[interval.zone] ?: 0.75
                    val startY = chartH * (1f - (startFrac / maxFtpPct).toFloat())
                    val endY = chartH * (1f - (endFrac / maxFtpPct).toFloat())
                    val color = zoneColor(interval.zone)

                    // The path traces a trapezoid: bottom-left, up to the start height, a slant to
                    // the end height, then down to the baseline. close() seals it so drawPath
                    // fills it.
                    val path = Path().apply {
                        moveTo(xOffset, chartH)
                        lineTo(xOffset, startY)
                        lineTo(xOffset + w2, endY)
                        lineTo(xOffset + w2, chartH)
                        close()
                    }
                    drawPath(path, color = color.copy(alpha = 0.7f))
                    xOffset += w2
                }
                "cooldown" -> {
                    // The cooldown mirrors the warmup, starting at the zone fraction and sloping
                    // down to 0.45.
                    val d = interval.duration ?: 0
                    val w2 = (d.toFloat() / totalDuration) * w
                    val startFrac = zoneFtpMap[interval.zone] ?: 0.75
                    val endFrac = 0.45
                    val startY = chartH * (1f - (startFrac / maxFtpPct).toFloat())
                    val endY = chartH * (1f - (endFrac / maxFtpPct).toFloat())
                    val color = zoneColor(interval.zone)

                    val path = Path().apply {
                        moveTo(xOffset, chartH)
                        lineTo(xOffset, startY)
                        lineTo(xOffset + w2, endY)
                        lineTo(xOffset + w2, chartH)
                        close()
                    }
                    drawPath(path, color = color.copy(alpha = 0.7f))
                    xOffset += w2
                }
                else -> {
                    // Any other type — solid block
                    val d = interval.duration ?: 0
                    // Every remaining type, including a null type, is a flat bar at its zone
                    // height.
                    val w2 = (d.toFloat() / totalDuration) * w
                    val frac = zoneFtpMap[interval.zone] ?: 0.75
                    val y = chartH * (1f - (frac / maxFtpPct).toFloat())
                    val color = zoneColor(interval.zone)
                    drawRect(
                        color = color.copy(alpha = 0.7f),
                        topLeft = Offset(xOffset, y),
                        size = Size(w2, chartH - y),
                    )
                    xOffset += w2
                }
            }
        }
    }
}

/**
 * Chart with zone profile badges below
 */
@Composable
fun WorkoutProfileChartWithBadges(
    intervals: List<WorkoutInterval>,
    ftp: Double,
    modifier: Modifier = Modifier,
) {
    // The chart, a 10dp gap and the badges stack vertically inside the caller's modifier.
    Column(modifier = modifier) {
        WorkoutProfileChart(
            intervals = intervals,
            ftp = ftp,
            modifier = Modifier
                .height(160.dp)
                .clip(RoundedCornerShape(8.dp)),
        )

        Spacer(modifier = Modifier.height(10.dp))

        // Zone breakdown badges
        ZoneBreakdownBadges(intervals)
    }
}

/**
 * Shows zone breakdown as colored badges below the chart
 */
@Composable
private fun ZoneBreakdownBadges(intervals: List<WorkoutInterval>) {
    // Seconds are summed per short label, and totalTime follows the same per-type rules as the
    // chart's totalDuration. Interval reps multiply both the on and the off time.
    val zoneTimes = mutableMapOf<String, Int>()
    var totalTime = 0
    for (interval in intervals) {
        when (interval.type) {
            "intervals" -> {
                val reps = interval.reps ?: 1
                val on = interval.onDuration ?: 0
                val off = interval.offDuration ?: 0
                val onZone = normalizeZone(interval.onZone)
                val offZone = normalizeZone(interval.offZone)
                zoneTimes[onZone] = (zoneTimes[onZone] ?: 0) + on * reps
                zoneTimes[offZone] = (zoneTimes[offZone] ?: 0) + off * reps
                totalTime += (on + off) * reps
            }
            else -> {
                val d = interval.duration ?: 0
                val zone = normalizeZone(interval.zone)
                zoneTimes[zone] = (zoneTimes[zone] ?: 0) + d
                totalTime += d
            }
        }
    }

    // With no time there is nothing to share out, so no badge row is shown.
    if (totalTime == 0) return

    // All six badges always appear in this fixed order, and zones with no time show 0%.
    val allZones = listOf("Z1", "Z2", "Z3", "Z4", "Z5", "AN")
    val zoneColors = mapOf(
        "Z1" to Color(0xFF999999),
        "Z2" to Color(0xFF4DB3F2),
        "Z3" to Color(0xFF40D940),
        "Z4" to Color(0xFFFFCE0D),
        "Z5" to Color(0xFFFF5940),
        "AN" to Color(0xFFE63333),
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        for (zone in allZones) {
            val time = zoneTimes[zone] ?: 0
            // Integer division floors each share, so the badges can sum to less than 100. Example:
            // three zones of 300s each in 900s show 33% apiece, which totals 99.
            val pct = if (totalTime > 0) (time * 100 / totalTime) else 0
            val color = zoneColors[zone] ?: Color.Gray
            ZoneBadge(label = zone, percentage = pct, color = color)
        }
    }
}

/**
 * Unlike zoneLabel, which returns "" for an unknown name, this counts any unknown or null zone as
 * Z1 time.
 */
private fun normalizeZone(zone: String?): String = when (zone) {
    "anaerobic" -> "AN"
    "vo2max" -> "Z5"
    "threshold" -> "Z4"
    "tempo", "zone3" -> "Z3"
    "endurance" -> "Z2"
    "recovery", "zone1" -> "Z1"
    "zone2" -> "Z2"
    "zone4" -> "Z4"
    "zone5" -> "Z5"
    else -> "Z1"
}

/**
 * Each badge is a circle tinted at 20% alpha with its label in the full zone color, and the
 * percentage sits 2dp below it.
 */
@Composable
private fun ZoneBadge(label: String, percentage: Int, color: Color) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                color = color,
                style = MaterialTheme.typography.labelSmall,
                fontSize = 9.sp,
            )
        }
        Text(
            text = "$percentage%",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            fontSize = 10.sp,
        )
    }
}
