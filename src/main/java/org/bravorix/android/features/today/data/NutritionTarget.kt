/*
 * Parses a daily calorie and macronutrient target from JSON, turning each null amount into 0. It
 * also exposes isDefault so callers can tell a fallback target from a real one.
 */
package org.bravorix.android.features.today.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class NutritionTarget(
    val totalKcal: Int,
    val proteinG: Int,
    val carbsG: Int,
    val fatG: Int,
    val aiNotes: String?,
    /** Origin of the target; "default" marks the fallback values. */
    val source: String?,
) {
    /**
     * This is an exact string match, so a null source or any other value, such as "Default", gives
     * false.
     */
    val isDefault: Boolean get() = source == "default"

    companion object {
        fun fromJson(json: JsonObject): NutritionTarget = NutritionTarget(
            totalKcal = json.intOrNull("total_kcal") ?: 0,
            proteinG = json.intOrNull("protein_g") ?: 0,
            carbsG = json.intOrNull("carbs_g") ?: 0,
            fatG = json.intOrNull("fat_g") ?: 0,
            aiNotes = json.stringOrNull("ai_notes"),
            source = json.stringOrNull("source"),
        )
    }
}
