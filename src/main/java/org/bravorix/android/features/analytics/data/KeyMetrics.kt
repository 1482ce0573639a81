/*
 * Holds a snapshot of power, VO2max, weight and training-load values with their trends, mapped to
 * and from JSON by kotlinx.serialization.
 */
package org.bravorix.android.features.analytics.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeyMetrics(
    @SerialName("ftp_indoor") val ftpIndoor: Int? = null,
    @SerialName("ftp_outdoor") val ftpOutdoor: Int? = null,
    @SerialName("w_per_kg") val wPerKg: Double? = null,
    val vo2max: Double? = null,
    @SerialName("weight_kg") val weightKg: Double? = null,
    val ctl: Double? = null,   // fitness
    val atl: Double? = null,   // fatigue
    val tsb: Double? = null,   // form
    @SerialName("ftp_trend") val ftpTrend: Double? = null,
    @SerialName("w_per_kg_trend") val wPerKgTrend: Double? = null,
    @SerialName("vo2max_trend") val vo2maxTrend: Double? = null,
    @SerialName("weight_trend") val weightTrend: Double? = null
)
