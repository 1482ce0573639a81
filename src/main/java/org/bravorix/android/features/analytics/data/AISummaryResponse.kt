/*
 * Serializable reply carrying an optional summary text and optional chart data.
 */
package org.bravorix.android.features.analytics.data

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so JSON lacking either key still decodes.
 */
@Serializable
data class AISummaryResponse(
    val summary: String? = null,
    val charts: AISummaryCharts? = null
)
