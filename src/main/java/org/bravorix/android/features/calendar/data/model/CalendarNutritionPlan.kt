/*
 * Holds one day's nutrition plan, with calories and macro grams, parsed from JSON by fromJson.
 * localDate turns the date text into a LocalDate.
 */
package org.bravorix.android.features.calendar.data.model

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class CalendarNutritionPlan(
    val id: Int,
    val date: String,
    val totalKcal: Int?,
    val proteinG: Int?,
    val carbsG: Int?,
    val fatG: Int?,
    val aiNotes: String?,
    val source: String?
) {
    /**
     * A missing or unparsable date falls back to today's date instead of null, so callers always
     * get a day. The fallback is recomputed on each access.
     */
    val localDate: LocalDate get() = try { LocalDate.parse(date.take(10)) } catch (_: Exception) { LocalDate.now() }

    companion object {
        /**
         * A missing id becomes 0. A missing date is stored as empty text, which localDate then
         * maps to today.
         */
        fun fromJson(json: JsonObject) = CalendarNutritionPlan(
            id = json.intOrNull("id") ?: 0,
            date = json.stringOrNull("date") ?: "",
            totalKcal = json.intOrNull("total_kcal"),
            proteinG = json.intOrNull("protein_g"),
            carbsG = json.intOrNull("carbs_g"),
            fatG = json.intOrNull("fat_g"),
            aiNotes = json.stringOrNull("ai_notes"),
            source = json.stringOrNull("source")
        )
    }
}
