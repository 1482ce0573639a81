/*
 * Models a bike: fromJson reads it from JSON, and toMap writes it back under the same snake_case
 * keys.
 */
package org.bravorix.android.features.athlete.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.stringOrNull

data class Bike(
    val name: String,
    val type: String = "road",
    val hasPowerMeter: Boolean = false
) {
    fun toMap(): Map<String, Any> = mapOf(
        "name" to name,
        "type" to type,
        "has_power_meter" to hasPowerMeter
    )

    companion object {
        // A null name becomes an empty string, and a null type becomes road, matching the
        // constructor default.
        fun fromJson(json: JsonObject): Bike = Bike(
            name = json.stringOrNull("name") ?: "",
            type = json.stringOrNull("type") ?: "road",
            hasPowerMeter = json.boolOrDefault("has_power_meter")
        )
    }
}
