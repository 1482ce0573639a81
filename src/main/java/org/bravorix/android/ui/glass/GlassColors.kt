/*
 * Builds a GlassColorScheme from the current MaterialTheme colors, choosing a dark or light
 * variant by the background's brightness. Both variants take fill, text, accent and error colors
 * from the same theme roles and differ only in border and highlight.
 */
package org.bravorix.android.ui.glass

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Derive a GlassColorScheme from the current MaterialTheme.
 * Auto-switches light/dark based on the provided color scheme.
 */
@Composable
fun glassColors(): GlassColorScheme {
    val cs = MaterialTheme.colorScheme
    // Uses this file's private luminance: black gives 0 and is dark, while mid gray (0.5, 0.5,
    // 0.5) gives exactly 0.5 and takes the light branch.
    val isDark = cs.background.luminance() < 0.5f

    return if (isDark) {
        // Dark backgrounds get a faint white border and a highlight at 60% of HighlightAlpha.
        GlassColorScheme(
            glassTint      = cs.surface,
            glassFill      = cs.surface.copy(alpha = GlassTokens.SurfaceAlpha),
            glassFillThick = cs.surface.copy(alpha = GlassTokens.SurfaceAlphaThick),
            glassBorder    = Color.White.copy(alpha = GlassTokens.BorderAlpha),
            onGlass        = cs.onSurface,
            onGlassSecondary = cs.onSurfaceVariant,
            onGlassTertiary  = cs.outline,
            accent         = cs.secondary,
            error          = cs.error,
            highlightGradient = Color.White.copy(alpha = GlassTokens.HighlightAlpha * 0.6f),
        )
    } else {
        // Light backgrounds get no visible border and the full HighlightAlpha highlight.
        GlassColorScheme(
            glassTint      = cs.surface,
            glassFill      = cs.surface.copy(alpha = GlassTokens.SurfaceAlpha),
            glassFillThick = cs.surface.copy(alpha = GlassTokens.SurfaceAlphaThick),
            glassBorder    = Color.Transparent,
            onGlass        = cs.onSurface,
            onGlassSecondary = cs.onSurfaceVariant,
            onGlassTertiary  = cs.outline,
            accent         = cs.secondary,
            error          = cs.error,
            highlightGradient = Color.White.copy(alpha = GlassTokens.HighlightAlpha),
        )
    }
}

/**
 * The weights sum to 1, so channels in 0..1 give a result in 0..1; alpha is ignored and channels
 * are weighted as stored.
 */
private fun Color.luminance(): Float {
    return 0.2126f * red + 0.7152f * green + 0.0722f * blue
}
