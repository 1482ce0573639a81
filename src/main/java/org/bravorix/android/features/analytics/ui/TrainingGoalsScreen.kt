/*
 * Renders a read-only list of training goals from a TrainingGoalsViewModel, whose goals, loading
 * flag and error are observed as Compose state. TrainingGoalsScreen shows exactly one of four
 * views: a spinner, an error with a retry button, an empty placeholder, or a lazy list with one
 * GoalCard per goal. GoalCard turns the event type and priority strings into an emoji and a
 * colored badge. It then adds the description, distance/elevation/days, FTP progress and weight
 * rows only when their fields are present. The only call back into the view model is loadGoals
 * from the Retry button.
 */
package org.bravorix.android.features.analytics.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.ui.glass.GlassColorScheme
import org.bravorix.android.ui.glass.GlassSurface
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.glass.glassColors

/**
 * Training goals tab — read-only list from AI Coach.
 */
@Composable
fun TrainingGoalsScreen(
    modifier: Modifier = Modifier,
    viewModel: TrainingGoalsViewModel = hiltViewModel()
) {
    // collectAsState makes the screen recompose on each new value emitted by these three flows.
    val goals by viewModel.goals.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val gc = glassColors()

    when {
        // Branch order matters: the spinner and the error view replace the content only while no
        // goals are loaded, so a reload or a failure after goals arrive keeps showing the list.
        isLoading && goals.isEmpty() -> {
            Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        // For example, an error with an empty list shows the message and Retry, but the same error
        // with three loaded goals falls through to the list and is not shown.
        error != null && goals.isEmpty() -> {
            Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // error is a delegated property, so it cannot be smart-cast here; the elvis
                    // fallback gives Text a non-null string.
                    Text(text = error ?: "Error", color = gc.onGlassSecondary)
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = { viewModel.loadGoals() }) { Text("Retry") }
                }
            }
        }
        goals.isEmpty() -> {
            Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = "🎯", fontSize = 48.sp)
                    Spacer(Modifier.height(GlassTokens.spaceMd))
                    Text(text = "No Training Goals", color = gc.onGlass, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(GlassTokens.spaceXs))
                    Text(text = "Ask AI Coach to set your cycling goals", color = gc.onGlassSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        else -> {
            LazyColumn(
                modifier = modifier.fillMaxSize(),
                contentPadding = PaddingValues(GlassTokens.spaceMd),
                verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm)
            ) {
                // Keying by id ties each item's composition to the goal's identity across reloads;
                // LazyColumn requires keys to be unique, so two goals with the same id would fail
                // at runtime.
                items(items = goals, key = { it.id }) { goal ->
                    GoalCard(goal = goal, gc = gc)
                }
            }
        }
    }
}

@Composable
private fun GoalCard(goal: TrainingGoalUI, gc: GlassColorScheme) {
    // Lowercasing makes the match case-insensitive, so "MTB" and "mtb" get the same emoji; a null
    // or unlisted event type gets the target emoji.
    val emoji = when (goal.eventType?.lowercase()) {
        "gran_fondo" -> "🏔️"
        "criterium" -> "🔄"
        "time_trial" -> "⏱️"
        "gravel" -> "🌾"
        "mtb" -> "🏞️"
        "hill_climb" -> "⛰️"
        "road_race" -> "🚴"
        "training" -> "💪"
        else -> "🎯"
    }

    GlassSurface(
        shape = RoundedCornerShape(GlassTokens.radiusMedium)
    ) {
        Column(modifier = Modifier.padding(GlassTokens.spaceMd)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = emoji, fontSize = 24.sp)
                Spacer(Modifier.width(GlassTokens.spaceXs))
                // weight(1f) lets the title column take the width left over after the emoji, which
                // pushes the priority badge to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = goal.title,
                        color = gc.onGlass,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    if (goal.targetDate != null) {
                        Text(
                            text = "Target: ${goal.targetDate}",
                            color = gc.onGlassSecondary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                if (goal.priority != null) {
                    // Letter and word forms share a color; for example "high" uppercases to HIGH
                    // and gets the error color, while "c" gets the tertiary color.
                    val priorityColor = when (goal.priority.uppercase()) {
                        "A", "HIGH" -> gc.error
                        "B", "MEDIUM" -> gc.accent
                        else -> gc.onGlassTertiary
                    }
                    // Known priorities get a fixed label such as "High", and any other value is
                    // shown as given, so "c" stays "c".
                    val priorityLabel = when (goal.priority.uppercase()) {
                        "A", "HIGH" -> "High"
                        "B", "MEDIUM" -> "Medium"
                        else -> goal.priority
                    }
                    // The badge background is the label color at 15% alpha, so the pill and its
                    // text always share a hue.
                    Surface(
                        shape = RoundedCornerShape(GlassTokens.radiusFull),
                        color = priorityColor.copy(alpha = 0.15f)
                    ) {
                        Text(
                            text = priorityLabel,
                            color = priorityColor,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = GlassTokens.spaceXs, vertical = 2.dp)
                        )
                    }
                }
            }

            // isNullOrBlank also skips descriptions that are empty or only whitespace; longer
            // texts are cut at three lines.
            if (!goal.description.isNullOrBlank()) {
                Spacer(Modifier.height(GlassTokens.spaceXs))
                Text(
                    text = goal.description,
                    color = gc.onGlassSecondary,
                    maxLines = 3,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Only non-null values add an entry. toInt truncates rather than rounds, so a distance
            // of 102.8 shows as "102 km".
            val meta = buildList {
                goal.totalDistance?.let { add("${it.toInt()} km") }
                goal.totalElevation?.let { add("${it.toInt()}m elev") }
                goal.numberOfDays?.let { add("$it days") }
            }
            // When all three values are null, the row and its spacer are left out entirely.
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(GlassTokens.spaceXs))
                Row(horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceMd)) {
                    meta.forEach { info ->
                        Text(text = info, color = gc.onGlassTertiary, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            // The targetFtp > 0 check keeps the division below away from zero and negative
            // targets.
            if (goal.currentFtp != null && goal.targetFtp != null && goal.targetFtp > 0) {
                Spacer(Modifier.height(GlassTokens.spaceSm))
                Text(
                    text = "FTP: ${goal.currentFtp}W → ${goal.targetFtp}W",
                    color = gc.onGlassSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
                Spacer(Modifier.height(4.dp))
                // For example, 250 W of 300 W gives about 0.83. 320 W of 300 W gives 1.07, which
                // is clamped to a full bar, and a negative result is clamped to 0.
                val ftpProgress = (goal.currentFtp.toFloat() / goal.targetFtp).coerceIn(0f, 1f)
                LinearProgressIndicator(
                    progress = { ftpProgress },
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = gc.accent,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )
            }

            // The weight line needs the flag and both values. String.format uses the default
            // locale, so 72.46 shows as "72.5" or "72,5" depending on the device.
            if (goal.hasWeightGoal && goal.currentWeight != null && goal.targetWeight != null) {
                Spacer(Modifier.height(GlassTokens.spaceXs))
                Text(
                    text = "Weight: ${"%.1f".format(goal.currentWeight)} kg → ${"%.1f".format(goal.targetWeight)} kg",
                    color = gc.onGlassSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
