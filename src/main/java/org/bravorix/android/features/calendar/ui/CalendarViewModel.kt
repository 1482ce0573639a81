/*
 * Holds the calendar screen's state as StateFlows and fills it with planned workouts, activities
 * and nutrition plans fetched month by month from the repository. Navigation methods move the
 * current month or week start and then call loadData, which cancels any running load and fetches
 * every month the visible range covers. loadData then replaces all three lists together or sets an
 * error. Per-day helpers filter the cached lists, and the grid helpers build date lists for the
 * month and week views. Workout actions change the local list either before the repository call,
 * undoing or reloading on failure, or after a successful reply.
 */
package org.bravorix.android.features.calendar.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.bravorix.android.features.calendar.data.CalendarRepository
import org.bravorix.android.features.calendar.data.model.CalendarActivity
import org.bravorix.android.features.calendar.data.model.CalendarNutritionPlan
import org.bravorix.android.features.calendar.data.model.PlannedWorkout
import org.bravorix.android.features.calendar.data.model.WorkoutType

@HiltViewModel
class CalendarViewModel @Inject constructor(
    private val repository: CalendarRepository,
) : ViewModel() {

    private val _viewMode = MutableStateFlow(CalendarViewMode.MONTH)
    val viewMode: StateFlow<CalendarViewMode> = _viewMode.asStateFlow()

    private val _currentMonth = MutableStateFlow(YearMonth.now())
    val currentMonth: StateFlow<YearMonth> = _currentMonth.asStateFlow()

    /**
     * with(DayOfWeek.MONDAY) stays inside the ISO Monday-to-Sunday week, so a Wednesday moves back
     * two days and a Sunday moves back six.
     */
    private val _currentWeekStart = MutableStateFlow(
        LocalDate.now().with(DayOfWeek.MONDAY)
    )
    val currentWeekStart: StateFlow<LocalDate> = _currentWeekStart.asStateFlow()

    private val _workouts = MutableStateFlow<List<PlannedWorkout>>(emptyList())
    val workouts: StateFlow<List<PlannedWorkout>> = _workouts.asStateFlow()

    private val _activities = MutableStateFlow<List<CalendarActivity>>(emptyList())
    val activities: StateFlow<List<CalendarActivity>> = _activities.asStateFlow()

    private val _nutritionPlans = MutableStateFlow<List<CalendarNutritionPlan>>(emptyList())
    val nutritionPlans: StateFlow<List<CalendarNutritionPlan>> = _nutritionPlans.asStateFlow()

    /**
     * Starts true because init launches the first load straight away.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _selectedDate = MutableStateFlow(LocalDate.now())
    val selectedDate: StateFlow<LocalDate> = _selectedDate.asStateFlow()

    /**
     * Keeps only the latest load, so a newer call can cancel it and an older reply cannot
     * overwrite newer state.
     */
    private var loadDataJob: Job? = null

    init {
        loadData()
    }

    fun setViewMode(mode: CalendarViewMode) {
        _viewMode.value = mode
        loadData()
    }

    fun loadData() {
        loadDataJob?.cancel()
        loadDataJob = viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            // The month view loads its month; the week view loads every month its seven days
            // touch, so a week that crosses into another month shows both parts.
            val months = if (_viewMode.value == CalendarViewMode.DAILY) {
                // In DAILY mode the range is the seven week days. A week whose Monday is the 29th
                // of a 30-day month yields two distinct months.
                generateWeekDays().map { YearMonth.from(it) }.distinct()
            } else {
                listOf(_currentMonth.value)
            }
            val results = months.map {
                // Each month is requested separately, keyed by a zero-padded year-month string
                // such as the pattern yyyy-MM gives.
                repository.getWorkouts(it.format(DateTimeFormatter.ofPattern("yyyy-MM")))
            }
            // The first failure decides the outcome. If any month fails, none of the three lists
            // change, so earlier data stays visible next to the error.
            val failure = results.firstNotNullOfOrNull { it.exceptionOrNull() }
            if (failure == null) {
                // getOrThrow cannot throw here, because every result was checked for a failure
                // above.
                val data = results.map { it.getOrThrow() }
                _workouts.value = data.flatMap { it.workouts }
                _activities.value = data.flatMap { it.activities }
                _nutritionPlans.value = data.flatMap { it.nutritionPlans }
            } else {
                _error.value = failure.message
            }

            // Cleared on both branches. A cancelled job may never reach this line, but the job
            // that replaced it clears the flag later.
            _isLoading.value = false
        }
    }

    fun selectDate(date: LocalDate) {
        _selectedDate.value = date
    }

    // --- Month navigation ---

    fun previousMonth() {
        _currentMonth.value = _currentMonth.value.minusMonths(1)
        _isLoading.value = true
        loadData()
    }

    fun nextMonth() {
        _currentMonth.value = _currentMonth.value.plusMonths(1)
        _isLoading.value = true
        loadData()
    }

    /**
     * Resets the month, the week and the selection together, so either view opens on the current
     * day with it selected.
     */
    fun goToToday() {
        _currentMonth.value = YearMonth.now()
        _currentWeekStart.value = LocalDate.now().with(DayOfWeek.MONDAY)
        _selectedDate.value = LocalDate.now()
        loadData()
    }

    // --- Week navigation ---

    fun previousWeek() {
        _currentWeekStart.value = _currentWeekStart.value.minusWeeks(1)
        _isLoading.value = true
        loadData()
    }

    fun nextWeek() {
        _currentWeekStart.value = _currentWeekStart.value.plusWeeks(1)
        _isLoading.value = true
        loadData()
    }

    /** Returns the 7 LocalDates for the current week (Monday → Sunday). */
    fun generateWeekDays(): List<LocalDate> {
        val start = _currentWeekStart.value
        return (0..6).map { start.plusDays(it.toLong()) }
    }

    // --- Data helpers ---

    fun workoutsForDate(date: LocalDate): List<PlannedWorkout> =
        _workouts.value.filter { it.localDate == date }

    fun activitiesForDate(date: LocalDate): List<CalendarActivity> {
        // Activities referenced by a workout's completedActivityId are left out, so the day does
        // not list them a second time beside their workout.
        val linkedIds = _workouts.value
            .mapNotNull { it.completedActivityId }
            .toSet()

        return _activities.value
            .filter { it.localDate == date && it.id !in linkedIds }
    }

    /**
     * find returns only the first plan for the date. Any later plan on the same date is ignored.
     */
    fun nutritionForDate(date: LocalDate): CalendarNutritionPlan? =
        _nutritionPlans.value.find { it.localDate == date }

    // --- Calendar grid (month view) ---

    fun generateCalendarDays(): List<LocalDate> {
        val firstDay = _currentMonth.value.atDay(1)
        // Steps back to the Monday on or before the 1st. When the 1st is a Thursday, the first
        // three cells hold the previous month's last days.
        val startOfWeek = firstDay.with(DayOfWeek.MONDAY)
        // 42 cells give six full rows of seven, enough for any month, so the tail of the grid runs
        // into the next month.
        return (0..41).map { startOfWeek.plusDays(it.toLong()) }
    }

    // --- Actions ---

    fun toggleComplete(workout: PlannedWorkout) {
        viewModelScope.launch {
            // The flipped state is shown before the repository answers.
            val updated = workout.copy(completed = !workout.completed)
            _workouts.value = _workouts.value.map {
                if (it.id == workout.id) updated else it
            }

            // The repository receives the original, unflipped workout. On failure that original is
            // put back by id, replacing whatever that entry holds at that moment.
            repository.toggleComplete(workout).onFailure {
                _workouts.value = _workouts.value.map {
                    if (it.id == workout.id) workout else it
                }
            }
        }
    }

    fun deleteWorkout(workout: PlannedWorkout) {
        viewModelScope.launch {
            // The workout is removed locally first. On failure a full reload brings the server's
            // list back.
            _workouts.value = _workouts.value.filter { it.id != workout.id }
            repository.deleteWorkout(workout.id).onFailure {
                loadData()
            }
        }
    }

    fun createWorkout(
        date: LocalDate,
        title: String,
        workoutType: WorkoutType,
        durationMinutes: Int?,
        distanceKm: Double?,
        targetZone: String?,
        notes: String?,
    ) {
        viewModelScope.launch {
            // date.toString() gives ISO yyyy-MM-dd, and the type is sent as its enum name in lower
            // case. A successful reply is appended at the end without re-sorting, and _isLoading
            // is never touched here.
            repository.createWorkout(
                date.toString(),
                title,
                null,
                workoutType.name.lowercase(),
                durationMinutes,
                distanceKm,
                targetZone,
                notes,
            ).onSuccess { newWorkout ->
                _workouts.value = _workouts.value + newWorkout
            }.onFailure { error ->
                _error.value = error.message
            }
        }
    }

    fun updateWorkout(
        workout: PlannedWorkout,
        title: String,
        workoutType: WorkoutType,
        durationMinutes: Int?,
        distanceKm: Double?,
        targetZone: String?,
        notes: String?,
    ) {
        viewModelScope.launch {
            // Null notes are sent as an empty string, while the other nullable fields are sent as
            // null.
            val fields = mapOf<String, Any?>(
                "title" to title,
                "workout_type" to workoutType.name.lowercase(),
                "duration_minutes" to durationMinutes,
                "distance_km" to distanceKm,
                "target_zone" to targetZone,
                "notes" to (notes ?: ""),
            )
            // On success the workout is replaced by the server's returned copy, matched by id. On
            // failure the local list stays unchanged.
            repository.updateWorkout(workout.id, fields).onSuccess { updated ->
                _workouts.value = _workouts.value.map {
                    if (it.id == workout.id) updated else it
                }
            }.onFailure { error ->
                _error.value = error.message
            }
        }
    }
}
