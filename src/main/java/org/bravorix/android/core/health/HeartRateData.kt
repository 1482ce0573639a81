package org.bravorix.android.core.health

/**
 * Heart rate samples with their average, maximum and minimum.
 */
data class HeartRateData(
    val samples: List<Double>,
    val average: Double,
    val max: Double,
    val min: Double,
)
