/*
 * Carries four optional lists of nullable numbers decoded by kotlinx.serialization.
 */
package org.bravorix.android.features.analytics.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as null lists, and SerialName maps the snake_case keys.
 */
@Serializable
data class MonthlyHistory(
    @SerialName("indoor_ftp") val indoorFtp: List<Double?>? = null,
    @SerialName("weight_kg") val weightKg: List<Double?>? = null,
    val vo2max: List<Double?>? = null,
    @SerialName("w_per_kg") val wPerKg: List<Double?>? = null
)
