package org.bravorix.android.features.today.ui

/**
 * Hand-off between screens for the Today page → Coach flow: holds a
 * pending prompt until it is read.
 */
object TodayCoachNav {
    /**
     * Lives only in memory and stays set until a reader assigns null.
     */
    var pendingPrompt: String? = null
}
