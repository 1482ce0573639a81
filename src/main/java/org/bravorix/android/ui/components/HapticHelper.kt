/*
 * Wraps a View so callers can request haptic feedback by intent. Each method passes one
 * HapticFeedbackConstants value to performHapticFeedback.
 */
package org.bravorix.android.ui.components

import android.view.HapticFeedbackConstants
import android.view.View

/**
 * The View is used only for performHapticFeedback, and each method discards that call's Boolean
 * result.
 */
class HapticHelper(private val view: View) {
    /** Light tick feedback. */
    fun tick() {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    /** Confirm feedback. */
    fun confirm() {
        view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    }

    /** Reject feedback. */
    fun reject() {
        view.performHapticFeedback(HapticFeedbackConstants.REJECT)
    }

    /** Long-press feedback. */
    fun longPress() {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }
}
