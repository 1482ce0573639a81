package org.bravorix.android.core.health

/**
 * Health metrics from Health Connect.
 */
data class HealthData(
    val restingHeartRate: Double? = null,
    val heartRateVariability: Double? = null,
    val sleepHours: Double? = null,
    val activeCalories: Double? = null,
)
