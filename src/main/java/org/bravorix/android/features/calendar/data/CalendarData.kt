package org.bravorix.android.features.calendar.data

import org.bravorix.android.features.calendar.data.model.CalendarActivity
import org.bravorix.android.features.calendar.data.model.CalendarNutritionPlan
import org.bravorix.android.features.calendar.data.model.PlannedWorkout

/**
 * The three lists returned together by the calendar endpoint.
 */
data class CalendarData(
    val workouts: List<PlannedWorkout>,
    val activities: List<CalendarActivity>,
    val nutritionPlans: List<CalendarNutritionPlan> = emptyList(),
)
