/*
 * Renders the riding analytics dashboard from AnalyticsViewModel's flows. Until a dashboard value
 * exists, the screen shows either an error with retry or a loading view. After that it builds a
 * scrolling column of GlassCard sections with Section, Metric, Caption and LineChart. Optional
 * parts of the dashboard (PMC range, monthly history, yearly averages) simply leave out their
 * section when null. The AI summary is fetched only when the user presses its button. fmt turns
 * each nullable number into text, using "–" for a missing value.
 */
package org.bravorix.android.features.analytics.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.features.analytics.data.AISummaryCharts
import org.bravorix.android.ui.components.ErrorView
import org.bravorix.android.ui.components.LoadingIndicator
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.theme.accent
import org.bravorix.android.ui.theme.error as errorColor
import org.bravorix.android.ui.theme.success

/**
 * Riding analytics: key metrics, fitness (PMC), weekly volume and load, monthly history, yearly
 * averages and the AI summary on request.
 */
@Composable
fun AnalyticsScreen(viewModel: AnalyticsViewModel = hiltViewModel()) {
    val dashboard by viewModel.dashboard.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val aiSummary by viewModel.aiSummary.collectAsState()
    val aiSummaryLoading by viewModel.aiSummaryLoading.collectAsState()

    // Copies the delegated state into a local value so it can be smart-cast to non-null after the
    // check below.
    val data = dashboard
    if (data == null) {
        // The error shows only once loading has stopped, and its retry calls loadDashboard. The
        // fallback to an empty string is needed because a delegated property cannot be smart-cast.
        if (error != null && !isLoading) ErrorView(message = error ?: "", onRetry = viewModel::loadDashboard) else LoadingView()
        return
    }
    val metrics = data.keyMetrics
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GlassTokens.spaceMd),
        verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceMd),
    ) {
        Section("Key Metrics") {
            // FTP values are shown raw, with "–" for a missing side, for example "250 / – W".
            Metric("FTP indoor / outdoor", "${metrics.ftpIndoor ?: "–"} / ${metrics.ftpOutdoor ?: "–"} W", metrics.ftpTrend)
            Metric("W/kg", fmt(metrics.wPerKg, "%.2f"), metrics.wPerKgTrend)
            Metric("VO2max", fmt(metrics.vo2max, "%.1f"), metrics.vo2maxTrend)
            Metric("Weight", fmt(metrics.weightKg, "%.1f kg"), metrics.weightTrend)
            // Fitness, fatigue and form are rounded to whole numbers and shown without a trend.
            Metric("Fitness / Fatigue / Form", "${fmt(metrics.ctl, "%.0f")} / ${fmt(metrics.atl, "%.0f")} / ${fmt(metrics.tsb, "%.0f")}", null)
        }
        Section("Fitness & Form") {
            data.pmcRange?.let { Caption("${it.start} – ${it.end} (${it.days} days)") }
            // The three series share one vertical scale, so form, which can be negative, is drawn
            // against the same range as fitness and fatigue. Colors are matched to series by
            // position.
            LineChart(
                listOf(data.pmc.map { it.ctl }, data.pmc.map { it.atl }, data.pmc.map { it.tsb }),
                listOf(accent, errorColor, success),
            )
            Caption("Fitness (CTL) · Fatigue (ATL) · Form (TSB)")
        }
        Section("Weekly Volume") {
            data.weeklyVolume.forEach {
                // For example, 42.3 km, 510 m, 1.5 h, 2 rides and a TSS of 85 give "42.3 km · 510
                // m · 1.5 h · 2 rides · TSS 85". The TSS part is dropped when it is null. The %d
                // slots need integer values.
                Metric(it.weekLabel, "%.1f km · %d m · %.1f h · %d rides".format(it.distanceKm, it.elevationM, it.movingTimeH, it.rideCount) + (it.tss?.let { t -> " · TSS $t" } ?: ""), null)
            }
        }
        Section("Weekly Load") {
            data.weeklyLoad.forEach {
                Metric(it.weekLabel, "%.1f h".format(it.totalHours), null)
                // Zone hours are shown with one decimal each, under the week's total.
                Caption("Endurance %.1f · Tempo %.1f · Threshold %.1f · VO2max %.1f · Anaerobic %.1f".format(
                    it.enduranceHours, it.tempoHours, it.thresholdHours, it.vo2maxHours, it.anaerobicHours))
            }
        }
        // Within the monthly section, each series appears only when it has values. Its caption
        // lists every value, and a 60 dp chart is drawn below it.
        data.monthlyHistory?.let { mh ->
            Section("Monthly History") {
                listOf("Indoor FTP" to mh.indoorFtp, "Weight" to mh.weightKg, "VO2max" to mh.vo2max, "W/kg" to mh.wPerKg)
                    .forEach { (label, values) ->
                        if (!values.isNullOrEmpty()) {
                            Caption("$label: ${values.joinToString(" · ") { fmt(it, "%.1f") }}")
                            LineChart(listOf(values), listOf(accent), Modifier.height(60.dp))
                        }
                    }
            }
        }
        data.yearlyAverages?.let { ya ->
            Section("Yearly Averages") {
                Metric("FTP", fmt(ya.ftp, "%.0f W"), null)
                Metric("W/kg", fmt(ya.wPerKg, "%.2f"), null)
                Metric("VO2max", fmt(ya.vo2max, "%.1f"), null)
                Metric("Weight", fmt(ya.weightKg, "%.1f kg"), null)
            }
        }
        // A summary that is loading takes priority. With no summary yet, the button starts the
        // request. Once a summary exists, its text and chart comments each show only if present.
        Section("AI Summary") {
            val summary = aiSummary
            when {
                aiSummaryLoading -> LoadingIndicator()
                summary == null -> Button(onClick = viewModel::loadAISummary) { Text("Generate summary") }
                else -> {
                    summary.summary?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    summary.charts?.let { ChartComments(it) }
                }
            }
        }
    }
}

/**
 * Pairs each chart comment with a label and shows only the comments that are non-null, in this
 * fixed order.
 */
@Composable
private fun ChartComments(c: AISummaryCharts) {
    listOf(
        "Key metrics" to c.keyMetrics, "Activity zones" to c.activityZones, "PMC" to c.pmc,
        "Power curve" to c.powerCurve, "Weekly load" to c.weeklyLoad, "Cadence" to c.cadence,
        "Weaknesses" to c.weaknessRadar, "Ride trends" to c.rideTrends,
        "Training stress" to c.trainingStress, "Recovery" to c.whoop,
    ).forEach { (label, text) -> text?.let { Metric(label, it, null) } }
}

/**
 * For example, fmt(3.456, "%.2f") gives "3.46" and fmt(null, ...) gives "–". Formatting uses the
 * device's default locale, so the decimal separator can be a comma.
 */
private fun fmt(v: Double?, pattern: String): String = v?.let { pattern.format(it) } ?: "–"

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // Every section is a GlassCard with a semibold title above its content, spaced by the small
    // token.
    GlassCard {
        Column(verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

@Composable
private fun Caption(text: String) {
    Text(text, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A label with its value; a trend, when given, follows in green (up) or red (down). */
@Composable
private fun Metric(label: String, value: String, trend: Double?) {
    // Label and value split the row width 1 to 1.5. The trend, when present, takes only its own
    // width at the end.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1.5f))
        // The sign is always printed, so 2.34 shows "+2.3". Zero counts as up and is shown in the
        // success color.
        trend?.let { Text("%+.1f".format(it), color = if (it >= 0) success else errorColor, style = MaterialTheme.typography.labelSmall) }
    }
}

/**
 * One line per series, all on a shared scale; missing values are skipped.
 */
@Composable
private fun LineChart(series: List<List<Double?>>, colors: List<Color>, modifier: Modifier = Modifier.height(120.dp)) {
    // Values from every series are pooled, so all lines share one min and max.
    val all = series.flatten().filterNotNull()
    // Nothing is drawn when no series has any value.
    if (all.isEmpty()) return
    val min = all.min()
    // When all values are equal, the span falls back to 1.0 to avoid dividing by zero, and every
    // point sits on the bottom edge.
    val span = (all.max() - min).takeIf { it > 0 } ?: 1.0
    Canvas(modifier.fillMaxWidth()) {
        series.forEachIndexed { s, values ->
            val step = if (values.size > 1) size.width / (values.size - 1) else 0f
            // Null values are dropped but keep their index for x. The neighbouring points are then
            // joined straight across the gap. For [10, null, 30] with min 10 and span 20, the two
            // points are bottom-left and top-right, joined by one line.
            val points = values.mapIndexedNotNull { i, v ->
                v?.let { Pt(i * step, size.height * (1 - ((it - min) / span).toFloat())) }
            }
            // Looks up colors by series index, so colors needs at least as many entries as series.
            points.zipWithNext { a, b -> drawLine(colors[s], Offset(a.x, a.y), Offset(b.x, b.y), strokeWidth = 4f) }
        }
    }
}
