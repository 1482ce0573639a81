/*
 * Models a day's workout recommendation that fromJson decodes from a JSON object, and derives an
 * interval plan from it. effectiveIntervals prefers the intervals sent in the JSON. When those are
 * missing or empty, it builds warmup, main and cooldown segments in seconds from durationMinutes
 * and workoutType, but only for types in rideTypes.
 */
package org.bravorix.android.features.today.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull
import kotlin.math.max
import kotlin.math.min

data class TodayWorkout(
    val hasRecommendation: Boolean,
    val title: String?,
    val description: String?,
    val workoutType: String?,
    val durationMinutes: Int?,
    val intensity: String?,
    val intervals: List<WorkoutInterval>?,
    val ftp: Double?,
    val estimatedTss: Int?,
    val estimatedKcal: Int?,
    val source: String?
) {
    /**
     * True only when source equals exactly "rule_based"; a null source gives false.
     */
    val isRuleBased: Boolean get() = source == "rule_based"
    companion object {
        fun fromJson(json: JsonObject): TodayWorkout {
            // Elements that are not JSON objects are dropped. A missing intervals key leaves this
            // null, which effectiveIntervals treats like an empty list.
            val rawIntervals = json.arrayOrNull("intervals")?.mapNotNull { el ->
                (el as? JsonObject)?.let { WorkoutInterval.fromJson(it) }
            }
            return TodayWorkout(
                hasRecommendation = json.boolOrDefault("has_recommendation"),
                title = json.stringOrNull("title"),
                description = json.stringOrNull("description"),
                workoutType = json.stringOrNull("workout_type"),
                durationMinutes = json.intOrNull("duration_minutes"),
                intensity = json.stringOrNull("intensity"),
                intervals = rawIntervals,
                ftp = json.doubleOrNull("ftp"),
                estimatedTss = json.intOrNull("estimated_tss"),
                estimatedKcal = json.intOrNull("estimated_kcal"),
                source = json.stringOrNull("source")
            )
        }
    }

    /**
     * Returns the given intervals if non-empty; otherwise synthesizes a simple block
     * from [durationMinutes] and [workoutType]. Returns empty list for non-cyclable types.
     */
    val effectiveIntervals: List<WorkoutInterval>
        get() {
            // Any non-empty list from the JSON is returned unchanged; the smart cast lets the
            // nullable property be returned directly.
            if (!intervals.isNullOrEmpty()) return intervals
            val dur = durationMinutes
            // Without a positive duration there is nothing to split, so no segments are produced.
            if (dur == null || dur <= 0) return emptyList()
            // A null workoutType is treated as endurance, so a duration alone still yields a plan.
            val type = workoutType ?: "endurance"
            if (type !in rideTypes) return emptyList()
            val totalSec = dur * 60
            // Warmup is a third of the session capped at 600 s, and cooldown is a quarter capped
            // at 300 s. For 60 minutes, totalSec 3600 gives warmup 600, cooldown 300 and a 2700 s
            // middle; 1 minute gives 20, 15 and 25.
            val warmup = min(600, totalSec / 3)
            val cooldown = min(300, totalSec / 4)
            // The type "race" passes the rideTypes check but has no branch of its own, so it takes
            // the else layout, which matches endurance.
            return when (type) {
                "endurance" -> listOf(
                    WorkoutInterval("warmup", warmup, "endurance", null, null, null, null, null),
                    WorkoutInterval("steady", totalSec - warmup - cooldown, "zone2", null, null, null, null, null),
                    WorkoutInterval("cooldown", cooldown, "endurance", null, null, null, null, null)
                )
                "tempo" -> listOf(
                    WorkoutInterval("warmup", warmup, "tempo", null, null, null, null, null),
                    WorkoutInterval("steady", totalSec - warmup - cooldown, "zone3", null, null, null, null, null),
                    WorkoutInterval("cooldown", cooldown, "tempo", null, null, null, null, null)
                )
                "intervals" -> {
                    val middle = totalSec - warmup - cooldown
                    // There is one rep per full 360 s of middle time, with at least one rep. Each
                    // rep's share splits into an on half rounded down and an off remainder; for
                    // 2700 s that gives reps 7, share 385, on 192, off 193.
                    val reps = max(1, middle / 360)
                    val onDur = (middle / reps) / 2
                    listOf(
                        WorkoutInterval("warmup", warmup, "endurance", null, null, null, null, null),
                        WorkoutInterval(
                            "intervals",
                            0,
                            null,
                            reps,
                            onDur,
                            (middle / reps) - onDur,
                            "vo2max",
                            "recovery"
                        ),
                        WorkoutInterval("cooldown", cooldown, "endurance", null, null, null, null, null)
                    )
                }
                "recovery" -> listOf(
                    WorkoutInterval("warmup", warmup, "recovery", null, null, null, null, null),
                    WorkoutInterval("steady", totalSec - warmup - cooldown, "zone1", null, null, null, null, null),
                    WorkoutInterval("cooldown", cooldown, "recovery", null, null, null, null, null)
                )
                else -> listOf(
                    WorkoutInterval("warmup", warmup, "endurance", null, null, null, null, null),
                    WorkoutInterval("steady", totalSec - warmup - cooldown, "zone2", null, null, null, null, null),
                    WorkoutInterval("cooldown", cooldown, "endurance", null, null, null, null, null)
                )
            }
        }

    /**
     * Types for which effectiveIntervals synthesizes segments; any other non-null workoutType
     * yields an empty list.
     */
    private val rideTypes = setOf("endurance", "tempo", "intervals", "recovery", "race")
}
