/*
 * Lists four recovery statuses from most to least recovered, each pairing a short display label
 * with advice text for the user.
 */
package org.bravorix.android.core.health

/**
 * Recovery status indicating readiness for training.
 */
enum class RecoveryStatus(
    val label: String,
    val recommendation: String,
) {
    OPTIMAL("Optimal", "You're fully recovered. Great day for a hard workout!"),
    GOOD("Good", "Recovery looks good. You can train normally today."),
    MODERATE("Moderate", "Consider an easier workout today. Your body is still recovering."),
    POOR("Poor", "Rest or very light activity recommended. Focus on recovery."),
}
