package org.bravorix.android.features.calendar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.bravorix.android.features.calendar.data.model.CalendarActivity
import org.bravorix.android.features.calendar.data.model.HeartRateZone
import org.bravorix.android.features.calendar.data.model.PlannedWorkout
import org.bravorix.android.features.calendar.data.model.WorkoutType
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassTokens

/** Month grid or week list of planned workouts, rides and nutrition plans, with a workout editor. */
@Composable
fun CalendarScreen(viewModel: CalendarViewModel = hiltViewModel()) {
    val viewMode by viewModel.viewMode.collectAsState()
    val currentMonth by viewModel.currentMonth.collectAsState()
    val weekStart by viewModel.currentWeekStart.collectAsState()
    val selectedDate by viewModel.selectedDate.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    // Collected so the grid and the day lists recompose when a load or an action changes them.
    val workouts by viewModel.workouts.collectAsState()
    val activities by viewModel.activities.collectAsState()
    val nutritionPlans by viewModel.nutritionPlans.collectAsState()
    // null: closed; a workout: editing it; a new PlannedWorkout with id 0: creating one.
    val editing = remember { mutableStateOf<PlannedWorkout?>(null) }
    val cs = MaterialTheme.colorScheme
    val isMonth = viewMode == CalendarViewMode.MONTH
    // The days listed (the selected one under the grid, or the week's seven) with their lists, taken again from
    // the collected state on each load, change or move; the grid is built again with them.
    val days = remember(isMonth, selectedDate, weekStart, workouts, activities, nutritionPlans) {
        (if (isMonth) listOf(selectedDate) else viewModel.generateWeekDays()).map { DayLists(it, viewModel) }
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = GlassTokens.spaceLg)) {
        item {
            Row(Modifier.fillMaxWidth().padding(GlassTokens.spaceXs), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { if (isMonth) viewModel.previousMonth() else viewModel.previousWeek() }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous")
                }
                Text(
                    if (isMonth) currentMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US))
                    else "${weekStart.format(DAY)} – ${weekStart.plusDays(6).format(DAY)}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = { if (isMonth) viewModel.nextMonth() else viewModel.nextWeek() }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next")
                }
            }
            Row(Modifier.padding(horizontal = GlassTokens.spaceSm), horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) {
                FilterChip(isMonth, { viewModel.setViewMode(CalendarViewMode.MONTH) }, { Text("Month") })
                FilterChip(!isMonth, { viewModel.setViewMode(CalendarViewMode.DAILY) }, { Text("Week") })
                TextButton(onClick = viewModel::goToToday) { Text("Today") }
                TextButton(onClick = { editing.value = PlannedWorkout(id = 0, date = selectedDate.toString(), title = "") }) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                    Text("Workout")
                }
            }
            if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            error?.let { Text(it, color = cs.error, modifier = Modifier.padding(GlassTokens.spaceSm)) }
        }

        if (isMonth) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    listOf("M", "T", "W", "T", "F", "S", "S").forEach {
                        Text(it, Modifier.weight(1f), color = cs.outline, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                    }
                }
            }
            val rows = viewModel.generateCalendarDays().chunked(7)
            val row = MonthWeekRow(rows, currentMonth, selectedDate, viewModel, cs)
            items(rows.size) { i -> with(row) { invoke(i) } }
        }
        days.forEach { day -> dayDetails(day, viewModel, editing) }
    }

    editing.value?.let { w ->
        WorkoutEditor(w, onDismiss = { editing.value = null }) { title, type, minutes, km, zone, notes ->
            if (w.id == 0) viewModel.createWorkout(w.localDate, title, type, minutes, km, zone, notes)
            else viewModel.updateWorkout(w, title, type, minutes, km, zone, notes)
            editing.value = null
        }
    }
}

private val DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)

/** One listed day with its workouts, activities and nutrition plan as the view model gives them. */
private class DayLists(val date: LocalDate, viewModel: CalendarViewModel) {
    val workouts = viewModel.workoutsForDate(date)
    val activities = viewModel.activitiesForDate(date)
    val nutrition = viewModel.nutritionForDate(date)
}

private fun LazyListScope.dayDetails(day: DayLists, viewModel: CalendarViewModel, editing: MutableState<PlannedWorkout?>) {
    val workouts = day.workouts
    val activities = day.activities
    val nutrition = day.nutrition
    item {
        Text(
            day.date.format(DAY),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = GlassTokens.spaceMd, top = GlassTokens.spaceSm),
        )
        if (workouts.isEmpty() && activities.isEmpty() && nutrition == null) {
            Text("Nothing planned.", color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(horizontal = GlassTokens.spaceMd))
        }
    }
    items(workouts.size) { i -> WorkoutCard(workouts[i], viewModel, onEdit = { editing.value = workouts[i] }) }
    items(activities.size) { i -> ActivityRow(activities[i]) }
    nutrition?.let { n ->
        item {
            Text(
                "Nutrition: ${n.totalKcal ?: "–"} kcal · P ${n.proteinG ?: "–"} g · C ${n.carbsG ?: "–"} g · F ${n.fatG ?: "–"} g",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = GlassTokens.spaceMd, vertical = 2.dp),
            )
        }
    }
}

@Composable
private fun WorkoutCard(workout: PlannedWorkout, viewModel: CalendarViewModel, onEdit: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth().padding(horizontal = GlassTokens.spaceSm, vertical = 4.dp)) {
        Column(Modifier.padding(GlassTokens.spaceSm)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(Color(workout.workoutType.colorHex)))
                Column(Modifier.weight(1f).padding(start = GlassTokens.spaceXs)) {
                    Text(workout.title, fontWeight = FontWeight.Medium)
                    Text(
                        listOfNotNull(
                            workout.workoutType.displayName,
                            workout.durationMinutes?.let { "$it min" },
                            workout.distanceKm?.let { "$it km" },
                            workout.targetZone?.shortName,
                            if (workout.isUnfulfilled) "missed" else null,
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Checkbox(checked = workout.completed, onCheckedChange = { viewModel.toggleComplete(workout) })
                IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "Edit") }
                IconButton(onClick = { viewModel.deleteWorkout(workout) }) { Icon(Icons.Filled.Delete, contentDescription = "Delete") }
            }
            workout.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            workout.notes?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            workout.intervals?.takeIf { it.isNotEmpty() }?.let { intervals ->
                IntervalChart(intervals, Modifier.fillMaxWidth().padding(top = 4.dp))
                intervals.forEach { Text(it.formatDescription(), style = MaterialTheme.typography.bodySmall) }
            }
            workout.compliance?.let { ComplianceCard(it) }
        }
    }
}

@Composable
private fun ActivityRow(activity: CalendarActivity) {
    Text(
        listOfNotNull(
            activity.name ?: activity.type,
            activity.distance?.let { "%.1f km".format(it / 1000) },
            activity.movingTime?.let { "${it / 60} min" },
            activity.totalElevationGain?.let { "%.0f m".format(it) },
        ).joinToString(" · "),
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = GlassTokens.spaceMd, vertical = 2.dp),
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WorkoutEditor(
    workout: PlannedWorkout,
    onDismiss: () -> Unit,
    onSave: (String, WorkoutType, Int?, Double?, String?, String?) -> Unit,
) {
    val title = remember { mutableStateOf(workout.title) }
    val type = remember { mutableStateOf(workout.workoutType) }
    val minutes = remember { mutableStateOf(workout.durationMinutes?.toString().orEmpty()) }
    val km = remember { mutableStateOf(workout.distanceKm?.toString().orEmpty()) }
    val zone = remember { mutableStateOf(workout.targetZone) }
    val notes = remember { mutableStateOf(workout.notes.orEmpty()) }
    val number = KeyboardOptions(keyboardType = KeyboardType.Number)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (workout.id == 0) "New workout · ${workout.localDate.format(DAY)}" else "Edit workout") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(title.value, { title.value = it }, label = { Text("Title") }, singleLine = true)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    WorkoutType.entries.forEach { t -> FilterChip(type.value == t, { type.value = t }, { Text(t.displayName) }) }
                }
                OutlinedTextField(minutes.value, { minutes.value = it }, label = { Text("Duration (min)") }, singleLine = true, keyboardOptions = number)
                OutlinedTextField(km.value, { km.value = it }, label = { Text("Distance (km)") }, singleLine = true, keyboardOptions = number)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    HeartRateZone.entries.forEach { z ->
                        FilterChip(zone.value == z, { zone.value = if (zone.value == z) null else z }, { Text(z.shortName) })
                    }
                }
                OutlinedTextField(notes.value, { notes.value = it }, label = { Text("Notes") }, maxLines = 3)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        title.value.trim(), type.value, minutes.value.toIntOrNull(), km.value.toDoubleOrNull(),
                        zone.value?.name?.lowercase(), notes.value.trim().ifEmpty { null },
                    )
                },
                enabled = title.value.isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
