/*
 * Models the analytics dashboard payload for kotlinx.serialization, mapping snake_case JSON keys
 * onto Kotlin properties.
 */
package org.bravorix.android.features.analytics.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The range, monthly history and yearly averages default to null, so a response without them still
 * decodes; the other four fields have no default and must be present.
 */
@Serializable
data class AnalyticsDashboardResponse(
    @SerialName("key_metrics") val keyMetrics: KeyMetrics,
    @SerialName("weekly_volume") val weeklyVolume: List<WeeklyVolume>,
    val pmc: List<PMCPoint>,
    @SerialName("pmc_range") val pmcRange: PMCRange? = null,
    @SerialName("weekly_load") val weeklyLoad: List<WeeklyLoad>,
    @SerialName("monthly_history") val monthlyHistory: MonthlyHistory? = null,
    @SerialName("yearly_averages") val yearlyAverages: YearlyAverages? = null
)
