package org.bravorix.android.core.health

import java.time.Instant

/**
 * One Health Connect exercise session with the distance, calories and heart rate measured during
 * it; each metric is null when nothing was recorded.
 */
data class ExerciseSessionData(
    val exerciseType: Int,
    val startTime: Instant,
    val endTime: Instant,
    val distanceMeters: Double?,
    val caloriesBurned: Double?,
    val averageHeartRate: Double?,
    val maxHeartRate: Double?,
)
