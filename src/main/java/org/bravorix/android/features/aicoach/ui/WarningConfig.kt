package org.bravorix.android.features.aicoach.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality compares all five fields.
 */
internal data class WarningConfig(
    val icon: ImageVector,
    val message: String,
    val backgroundColor: Color,
    val iconTint: Color,
    val showCancelButton: Boolean
)
