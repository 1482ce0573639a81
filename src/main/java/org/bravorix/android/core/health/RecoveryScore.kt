package org.bravorix.android.core.health

/**
 * Recovery score with its status and contributing factors.
 */
data class RecoveryScore(
    val score: Int,
    val status: RecoveryStatus,
    val factors: List<String>,
)
