package org.bravorix.android.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView

/**
 * Composable-side hook. Use it inside any Compose UI:
 *
 * ```
 * val haptic = rememberHaptic()
 * Button(onClick = { haptic.tick(); ... })
 * ```
 */
@Composable
fun rememberHaptic(): HapticHelper {
    // Feedback is played through the View that hosts this composition.
    val view = LocalView.current
    return HapticHelper(view)
}
