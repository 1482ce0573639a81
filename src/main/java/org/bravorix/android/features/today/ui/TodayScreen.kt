/*
 * Builds the Today tab as one scrolling column of glass cards, each fed by a flow of
 * TodayViewModel collected as Compose state, so any emission recomposes the screen. The header
 * shows a spinner while loading and otherwise a refresh button that calls loadAll. The readiness,
 * metrics, nutrition and week cards appear only when their value is non-null, while the coach,
 * workout and rides cards always show and fall back to placeholder text. The screen leaves only
 * through its two callbacks: onTabNavigate takes a route string and onGroupRideClick takes a ride
 * id. The private helpers TodayCard, Line, Goal and RideRow give each card the same layout.
 */
package org.bravorix.android.features.today.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.features.today.data.NextRide
import org.bravorix.android.ui.components.LoadingIndicator
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.glass.glassColors

/**
 * The day at a glance: the coach's comment, today's workout, readiness, key metrics, nutrition,
 * the week's progress and the next group rides.
 */
@Composable
fun TodayScreen(
    onGroupRideClick: (Int) -> Unit,
    onTabNavigate: (String) -> Unit,
    viewModel: TodayViewModel = hiltViewModel(),
) {
    // Each collectAsState subscribes to one view-model flow and re-reads it on every
    // recomposition, so a new value in any of these flows redraws the whole column.
    val aiComment by viewModel.aiComment.collectAsState()
    val aiText by viewModel.aiCommentText.collectAsState()
    val streaming by viewModel.aiCommentStreaming.collectAsState()
    val workout by viewModel.workout.collectAsState()
    val readiness by viewModel.readiness.collectAsState()
    val metrics by viewModel.keyMetrics.collectAsState()
    val nutrition by viewModel.nutrition.collectAsState()
    val week by viewModel.weekProgress.collectAsState()
    val rides by viewModel.upcomingRides.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val gc = glassColors()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GlassTokens.spaceMd),
        verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm),
    ) {
        // The title has weight 1f, so it takes the free width and pushes the spinner or button to
        // the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Today", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = gc.onGlass, modifier = Modifier.weight(1f))
            // While isLoading is true the refresh button is not shown, so no second loadAll can be
            // started from here until loading ends.
            if (isLoading) LoadingIndicator()
            else IconButton(onClick = viewModel::loadAll) { Icon(Icons.Filled.Refresh, contentDescription = "Refresh") }
        }

        TodayCard("Coach") {
            // The training alert is drawn first, in the error colour, and only when the comment
            // has one.
            aiComment?.trainingAlert?.let { Text(it, color = gc.error, fontWeight = FontWeight.SemiBold) }
            // The streamed text wins when it is non-empty; when it is empty, the text is an
            // ellipsis while streaming is on and "No comment yet." otherwise. For example, an
            // empty aiText with streaming true shows "…".
            Text(aiText.ifEmpty { if (streaming) "…" else "No comment yet." }, color = gc.onGlass)
            // The sleep line appears only when sleepHours is present, and the HRV part is added
            // only when hrv is too. For example, 7.0 and 52 give "7.0 h · HRV 52 ms", and 7.0 with
            // no HRV gives "7.0 h".
            aiComment?.sleepHours?.let { sleep ->
                Line("Sleep", "%.1f h".format(sleep) + (aiComment?.hrv?.let { " · HRV $it ms" } ?: ""))
            }
            // The prompt names the workout only when a workout exists, has a recommendation and
            // has a non-null title; otherwise the generic question is used. The prompt is stored
            // in TodayCoachNav.pendingPrompt before the switch to the "ai_coach" route.
            TextButton(onClick = {
                TodayCoachNav.pendingPrompt = workout?.title?.takeIf { workout?.hasRecommendation == true }
                    ?.let { "How should I ride today's workout \"$it\"?" }
                    ?: "What should I do today?"
                onTabNavigate("ai_coach")
            }) { Text("Ask the coach") }
        }

        TodayCard("Today's workout") {
            val w = workout
            // A missing workout and a workout without a recommendation show the same empty text.
            if (w == null || !w.hasRecommendation) {
                Text("Nothing planned for today.", color = gc.onGlassSecondary)
            } else {
                Text(w.title ?: "Workout", style = MaterialTheme.typography.titleMedium, color = gc.onGlass)
                w.description?.let { Text(it, color = gc.onGlassSecondary) }
                // Line turns a null value into a dash, so missing duration, TSS or energy still
                // keep their row.
                Line("Duration", w.durationMinutes?.let { "$it min" })
                Line("Est. TSS", w.estimatedTss?.toString())
                Line("Est. energy", w.estimatedKcal?.let { "$it kcal" })
                val intervals = w.effectiveIntervals
                if (intervals.isNotEmpty()) {
                    // The chart is drawn only when there are intervals, and 200.0 is passed as the
                    // FTP when the workout has none.
                    WorkoutProfileChartWithBadges(intervals, w.ftp ?: 200.0, Modifier.fillMaxWidth())
                }
            }
            // The calendar button shows in both branches, even when nothing is planned.
            TextButton(onClick = { onTabNavigate("calendar") }) { Text("Open calendar") }
        }

        readiness?.let { r ->
            TodayCard("Readiness") {
                Text(r.interpretation, style = MaterialTheme.typography.titleMedium, color = gc.onGlass)
                // The load figures are rounded to whole numbers, so a TSB of -12.6 shows as "-13".
                Line("Form (TSB)", "%.0f".format(r.tsb))
                Line("Fitness (CTL)", "%.0f".format(r.ctl))
                Line("Fatigue (ATL)", "%.0f".format(r.atl))
                r.recommendation?.let { Text(it, color = gc.onGlassSecondary) }
            }
        }

        metrics?.let { m ->
            TodayCard("Key metrics") {
                Line("FTP indoor", m.ftpIndoor?.let { "$it W" })
                Line("FTP outdoor", m.ftpOutdoor?.let { "$it W" })
                // W/kg keeps two decimals and VO2max keeps one, and either shows a dash when
                // missing.
                Line("W/kg", m.wPerKg?.let { "%.2f".format(it) })
                Line("VO2max", m.vo2max?.let { "%.1f".format(it) })
                Line("Weight", m.weightKg?.let { "%.1f kg".format(it) })
            }
        }

        nutrition?.let { n ->
            TodayCard(if (n.isDefault) "Nutrition target (default)" else "Nutrition target") {
                Line("Energy", "${n.totalKcal} kcal")
                Line("Protein / carbs / fat", "${n.proteinG} / ${n.carbsG} / ${n.fatG} g")
                n.aiNotes?.let { Text(it, color = gc.onGlassSecondary) }
            }
        }

        week?.let { wk ->
            TodayCard("This week") {
                Line("Rides", wk.rideCount.toString())
                // The distance is stored in metres and shown in kilometres, so 152340.0 shows as
                // "152.3 km".
                Line("Distance", "%.1f km".format(wk.distanceM / 1000))
                Line("Elevation", "%.0f m".format(wk.elevationM))
                // The moving time in seconds is split into whole hours and the minutes left over,
                // and the leftover seconds are dropped. For example, 20100 s gives 5 h and 2100 s
                // left, which shows as "5 h 35 min".
                Line("Time", "${wk.movingTimeS / 3600} h ${wk.movingTimeS % 3600 / 60} min")
                // %+ always prints the sign and %% prints a literal percent sign, so 4.2 shows as
                // "+4.2 %" and -3.0 as "-3.0 %".
                Line("Trend", "%+.1f %%".format(wk.trendPct))
                // Each goal hides itself inside Goal when its target is not positive, so a goals
                // object can show anywhere from none to all three goals.
                wk.goals?.let { g ->
                    Goal("Distance goal", g.distanceCurrent, g.distanceTarget)
                    Goal("Elevation goal", g.elevationCurrent, g.elevationTarget)
                    // The time values are converted to Double so that one Goal function serves all
                    // three goals.
                    Goal("Time goal", g.timeCurrent.toDouble(), g.timeTarget.toDouble())
                }
                TextButton(onClick = { onTabNavigate("athlete") }) { Text("Athlete dashboard") }
            }
        }

        TodayCard("Next group rides") {
            // When the list is empty the message shows, forEach draws nothing, and the "All rides"
            // button still follows.
            if (rides.isEmpty()) Text("No rides coming up.", color = gc.onGlassSecondary)
            rides.forEach { RideRow(it, onGroupRideClick) }
            TextButton(onClick = { onTabNavigate("group_ride") }) { Text("All rides") }
        }
    }
}

/**
 * Gives every section the same layout: a full-width glass card whose title is in the accent
 * colour, followed by the caller's content in one column with spaceXs gaps.
 */
@Composable
private fun TodayCard(title: String, content: @Composable () -> Unit) {
    val gc = glassColors()
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(GlassTokens.spaceMd), verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = gc.accent)
            content()
        }
    }
}

/** A label and its value; a missing value shows a dash. */
@Composable
private fun Line(label: String, value: String?) {
    val gc = glassColors()
    // The label has weight 1f, so it fills the row and pushes the value to the right edge.
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = gc.onGlassSecondary, modifier = Modifier.weight(1f))
        Text(value ?: "–", color = gc.onGlass)
    }
}

/**
 * Shows a goal as a truncated percentage line with a progress bar under it.
 */
@Composable
private fun Goal(label: String, current: Double, target: Double) {
    // A target of zero or less draws nothing, which also avoids dividing by zero.
    if (target <= 0) return
    // The percentage is truncated by toInt, so 180 of 250 shows "72 %". Going past the target is
    // not capped here, so 300 of 250 shows "120 %".
    Line(label, "${(current / target * 100).toInt()} %")
    // The bar fraction is clamped to 0..1, so the 120 % case draws a full bar.
    LinearProgressIndicator(progress = { (current / target).toFloat().coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
}

/**
 * Each ride is a clickable glass card that reports only ride.id to the callback.
 */
@Composable
private fun RideRow(ride: NextRide, onClick: (Int) -> Unit) {
    val gc = glassColors()
    GlassCard(Modifier.fillMaxWidth(), onClick = { onClick(ride.id) }) {
        Row(Modifier.padding(GlassTokens.spaceSm), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(ride.title, color = gc.onGlass, fontWeight = FontWeight.Medium)
                // The subtitle joins only the parts that are present, separated by " · ". The
                // scheduled time is cut to its first 16 characters with 'T' replaced by a space,
                // so a "yyyy-MM-ddTHH:mm:ss" value shows as "yyyy-MM-dd HH:mm".
                Text(
                    listOfNotNull(ride.scheduledAt?.take(16)?.replace('T', ' '), ride.clubShort, ride.distanceKm?.let { "$it km" }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = gc.onGlassSecondary,
                )
            }
            // The spacer keeps a gap between the title column and the count when the title column
            // fills its weighted width.
            Spacer(Modifier.width(GlassTokens.spaceXs))
            // The participant count always shows, and " · joined" is added only when isJoined is
            // true.
            Text(
                "${ride.participantCount} riding" + if (ride.isJoined) " · joined" else "",
                style = MaterialTheme.typography.bodySmall,
                color = gc.accent,
            )
        }
    }
}
