/*
 * Decodes yearly averages from JSON, mapping snake_case keys to properties; any absent key leaves
 * its value null.
 */
package org.bravorix.android.features.analytics.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class YearlyAverages(
    val ftp: Double? = null,
    @SerialName("w_per_kg") val wPerKg: Double? = null,
    val vo2max: Double? = null,
    @SerialName("weight_kg") val weightKg: Double? = null
)
