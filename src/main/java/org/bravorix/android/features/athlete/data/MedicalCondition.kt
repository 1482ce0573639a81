/*
 * Models a medical condition with optional notes: fromJson reads it from JSON, and toMap writes it
 * under the same keys.
 */
package org.bravorix.android.features.athlete.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.stringOrNull

data class MedicalCondition(
    val condition: String,
    val notes: String? = null
) {
    fun toMap(): Map<String, String?> = mapOf(
        "condition" to condition,
        "notes" to notes
    )

    companion object {
        // A null condition becomes an empty string, while notes stay null.
        fun fromJson(json: JsonObject): MedicalCondition = MedicalCondition(
            condition = json.stringOrNull("condition") ?: "",
            notes = json.stringOrNull("notes")
        )
    }
}
