/*
 * Holds a training-load readiness snapshot parsed from a JSON object, with fallback values filling
 * in any missing fields.
 */
package org.bravorix.android.features.today.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.stringOrNull

data class ReadinessData(
    val tsb: Double,
    val ctl: Double,
    val atl: Double,
    val interpretation: String,
    val recommendation: String?
) {
    companion object {
        /**
         * Absent numeric keys become 0.0 and a missing interpretation becomes "No data"; only
         * recommendation stays null when it is absent.
         */
        fun fromJson(json: JsonObject) = ReadinessData(
            tsb = json.doubleOrNull("tsb") ?: 0.0,
            ctl = json.doubleOrNull("ctl") ?: 0.0,
            atl = json.doubleOrNull("atl") ?: 0.0,
            interpretation = json.stringOrNull("interpretation") ?: "No data",
            recommendation = json.stringOrNull("recommendation")
        )
    }
}
