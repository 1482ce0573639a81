package org.bravorix.android.core.health

/**
 * How many daily records and workouts one backend sync sent.
 */
data class SyncResult(
    val dailyRecords: Int,
    val workouts: Int,
)
