/*
 * Builds a snapshot of athlete metrics from a JSON object by reading five keys through the core
 * util helpers. No field gets a fallback value, so whatever a helper returns for an absent or
 * unreadable key is stored as it is.
 */
package org.bravorix.android.features.today.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull

/**
 * All fields are nullable so a missing metric in the response doesn't break
 * parsing.
 */
data class KeyMetrics(
    val ftpIndoor: Int?,
    val ftpOutdoor: Int?,
    val wPerKg: Double?,
    val vo2max: Double?,
    val weightKg: Double?,
) {
    companion object {
        fun fromJson(json: JsonObject): KeyMetrics = KeyMetrics(
            ftpIndoor = json.intOrNull("ftp_indoor"),
            ftpOutdoor = json.intOrNull("ftp_outdoor"),
            wPerKg = json.doubleOrNull("w_per_kg"),
            vo2max = json.doubleOrNull("vo2max"),
            weightKg = json.doubleOrNull("weight_kg"),
        )
    }
}
