/*
 * Holds one calendar workout decoded from a snake_case JSON object, with a derived calendar date.
 * The companion's fromJson maps each JSON key onto a constructor field through the shared
 * JsonObject helpers, so callers get a fully built value from one call. localDate is recomputed on
 * every read from the first ten characters of date.
 */
package org.bravorix.android.features.calendar.data.model

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * A single planned workout in the calendar. [date] starts with `YYYY-MM-DD`.
 * [targetTss] is an integer.
 */
data class PlannedWorkout(
    val id: Int,
    val userId: Int? = null,
    val planId: Int? = null,
    val date: String,
    val title: String,
    val description: String? = null,
    val workoutType: WorkoutType = WorkoutType.ENDURANCE,
    val durationMinutes: Int? = null,
    val distanceKm: Double? = null,
    val targetTss: Int? = null,
    val targetZone: HeartRateZone? = null,
    val intervals: List<Interval>? = null,
    val completed: Boolean = false,
    val completedActivityId: Int? = null,
    val notes: String? = null,
    val createdAt: String? = null,
    val isUnfulfilled: Boolean = false,
    val compliance: WorkoutCompliance? = null,
) {
    /** The date part of [date]; falls back to today if it can't be parsed. */
    val localDate: LocalDate
        get() = try { LocalDate.parse(date.take(10)) } catch (_: Exception) { LocalDate.now() }

    /**
     * The only entry point from raw JSON; instances can also be built directly through the
     * constructor.
     */
    companion object {
        fun fromJson(json: JsonObject): PlannedWorkout = PlannedWorkout(
            id = json.intOrNull("id") ?: 0,
            userId = json.intOrNull("user_id"),
            planId = json.intOrNull("plan_id"),
            date = json.stringOrNull("date").orEmpty(),
            title = json.stringOrNull("title") ?: "Workout",
            description = json.stringOrNull("description"),
            workoutType = WorkoutType.from(json.stringOrNull("workout_type")),
            durationMinutes = json.intOrNull("duration_minutes"),
            distanceKm = json.stringOrNull("distance_km")?.toDoubleOrNull(),
            targetTss = json.intOrNull("target_tss"),
            targetZone = HeartRateZone.from(json.stringOrNull("target_zone")),
            intervals = json.arrayOrNull("intervals")?.mapNotNull { (it as? JsonObject)?.let(Interval::fromJson) },
            completed = json.boolOrDefault("completed"),
            completedActivityId = json.intOrNull("completed_activity_id"),
            notes = json.stringOrNull("notes"),
            createdAt = json.stringOrNull("created_at"),
            isUnfulfilled = json.boolOrDefault("is_unfulfilled"),
            compliance = json.objectOrNull("compliance")?.let(WorkoutCompliance::fromJson),
        )
    }
}
