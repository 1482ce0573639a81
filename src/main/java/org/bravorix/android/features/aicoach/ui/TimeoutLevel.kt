package org.bravorix.android.features.aicoach.ui

/**
 * Timeout level for graceful degradation.
 */
enum class TimeoutLevel {
    NONE,           // Normal operation
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes any comparison between
     * levels.
     */
    STILL_WORKING,
    TAKING_LONG,
    CANCEL_OFFERED
}
