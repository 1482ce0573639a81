/*
 * Models an injury: fromJson reads it from JSON, and toMap writes it under the same keys.
 */
package org.bravorix.android.features.athlete.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.stringOrNull

data class Injury(
    val area: String,
    val status: String = "active",
    val notes: String? = null
) {
    /**
     * A null notes value is still written under its key.
     */
    fun toMap(): Map<String, String?> = mapOf(
        "area" to area,
        "status" to status,
        "notes" to notes
    )

    companion object {
        // A null status defaults to active.
        fun fromJson(json: JsonObject): Injury = Injury(
            area = json.stringOrNull("area") ?: "",
            status = json.stringOrNull("status") ?: "active",
            notes = json.stringOrNull("notes")
        )
    }
}
