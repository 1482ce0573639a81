/*
 * Holds one week's hours split over five categories, read from snake_case keys, with a total
 * derived from them.
 */
package org.bravorix.android.features.analytics.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WeeklyLoad(
    @SerialName("week_start") val weekStart: String,
    @SerialName("week_label") val weekLabel: String,
    @SerialName("endurance_hours") val enduranceHours: Double,
    @SerialName("tempo_hours") val tempoHours: Double,
    @SerialName("threshold_hours") val thresholdHours: Double,
    @SerialName("vo2max_hours") val vo2maxHours: Double,
    @SerialName("anaerobic_hours") val anaerobicHours: Double
) {
    /**
     * Computed on each read and, having no backing field, not serialized; for example, hours of 2,
     * 1, 0.5, 0.5 and 0 total 4.0.
     */
    val totalHours: Double
        get() = enduranceHours + tempoHours + thresholdHours + vo2maxHours + anaerobicHours
}
