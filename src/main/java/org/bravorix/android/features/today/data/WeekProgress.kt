/*
 * Weekly aggregate of ride distance, elevation, moving time, ride count, trend percentage and
 * optional goal progress.
 */
package org.bravorix.android.features.today.data

import org.bravorix.android.features.athlete.data.GoalsProgress

data class WeekProgress(
    val distanceM: Double,
    val elevationM: Double,
    val movingTimeS: Int,
    val rideCount: Int,
    val trendPct: Double,
    val goals: GoalsProgress?
)
