/*
 * Holds one week's ride totals, decoded by kotlinx.serialization from snake_case JSON keys into
 * camelCase properties.
 */
package org.bravorix.android.features.analytics.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only tss has a default, so JSON without it still decodes as null, while a missing required key
 * fails decoding.
 */
@Serializable
data class WeeklyVolume(
  @SerialName("week_start") val weekStart: String,
  @SerialName("week_label") val weekLabel: String,
  @SerialName("distance_km") val distanceKm: Double,
  @SerialName("elevation_m") val elevationM: Int,
  @SerialName("moving_time_h") val movingTimeH: Double,
  @SerialName("ride_count") val rideCount: Int,
  val tss: Int? = null,
)
