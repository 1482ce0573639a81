package org.bravorix.android.ui.glass

import androidx.compose.ui.graphics.Color

/**
 * Colors used by the glass components.
 */
data class GlassColorScheme(
    val glassTint: Color,
    val glassFill: Color,
    val glassFillThick: Color,
    val glassBorder: Color,
    val onGlass: Color,
    val onGlassSecondary: Color,
    val onGlassTertiary: Color,
    val accent: Color,
    val error: Color,
    val highlightGradient: Color,
)
