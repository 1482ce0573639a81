/*
 * Holds one optional text value per analytics chart, read by kotlinx.serialization from snake_case
 * JSON keys or from the bare property name.
 */
package org.bravorix.android.features.analytics.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload missing any chart key still decodes, leaving that
 * chart null.
 */
@Serializable
data class AISummaryCharts(
    @SerialName("key_metrics") val keyMetrics: String? = null,
    @SerialName("activity_zones") val activityZones: String? = null,
    val pmc: String? = null,
    @SerialName("power_curve") val powerCurve: String? = null,
    @SerialName("weekly_load") val weeklyLoad: String? = null,
    val cadence: String? = null,
    @SerialName("weakness_radar") val weaknessRadar: String? = null,
    @SerialName("ride_trends") val rideTrends: String? = null,
    @SerialName("training_stress") val trainingStress: String? = null,
    val whoop: String? = null,
)
