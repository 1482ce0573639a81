/*
 * Describes a proposed workout change read from a JSON object. fromJson fills the fields and
 * defaults the action to "create", while isDelete and isUpdate classify a draft by its action
 * string. Update drafts can also carry the prior title, duration and zone.
 */
package org.bravorix.android.features.aicoach.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull

data class WorkoutDraft(
    val id: String,
    val action: String,
    val date: String,
    val title: String,
    val description: String?,
    val workoutType: String,
    val durationMinutes: Int?,
    val distanceKm: Double?,
    val targetZone: String?,
    val notes: String?,
    val previousTitle: String? = null,
    val previousDuration: Int? = null,
    val previousZone: String? = null,
    // Drafts expire five minutes after creation by default
    val expiresAt: Long = System.currentTimeMillis() + 5 * 60 * 1000
) {
    /**
     * Matching is exact and case-sensitive, so an action of "Delete" counts as neither a delete
     * nor an update.
     */
    val isDelete: Boolean get() = action == "delete"
    val isUpdate: Boolean get() = action == "update"

    companion object {
        /**
         * A missing id, date or title becomes an empty string, and a missing workout_type becomes
         * "endurance". expiresAt is never read from the JSON, so each parse stamps a fresh expiry
         * from the current clock.
         */
        fun fromJson(json: JsonObject): WorkoutDraft {
            // Workout fields may be nested under "workout" or sit at the top level
            val wo = json.objectOrNull("workout") ?: json
            // Without a "previous" object, all three previous fields stay null.
            val prev = json.objectOrNull("previous")
            return WorkoutDraft(
                id = json.stringOrNull("id") ?: "",
                action = json.stringOrNull("action") ?: "create",
                date = wo.stringOrNull("date") ?: "",
                title = wo.stringOrNull("title") ?: "",
                description = wo.stringOrNull("description"),
                workoutType = wo.stringOrNull("workout_type") ?: "endurance",
                durationMinutes = wo.intOrNull("duration_minutes"),
                distanceKm = wo.doubleOrNull("distance_km"),
                targetZone = wo.stringOrNull("target_zone"),
                notes = wo.stringOrNull("notes"),
                previousTitle = prev?.stringOrNull("title"),
                previousDuration = prev?.intOrNull("duration_minutes"),
                previousZone = prev?.stringOrNull("target_zone")
            )
        }
    }
}
