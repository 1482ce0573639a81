/*
 * Holds fixed sizes, alpha levels, elevations and timing values for the glass components;
 * GlassSurface takes its default corner radius, elevation, blur radius, border width and highlight
 * gradient stop from here.
 */
package org.bravorix.android.ui.glass

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Design tokens for the glass components.
 */
object GlassTokens {

    // -- Border radii --
    val radiusSmall: Dp = 12.dp
    val radiusMedium: Dp = 16.dp
    val RadiusLarge: Dp = 24.dp
    val radiusFull: Dp = 100.dp

    // -- Spacing --
    val spaceXxs: Dp = 4.dp
    val spaceXs: Dp = 8.dp
    val spaceSm: Dp = 12.dp
    val spaceMd: Dp = 16.dp
    val spaceLg: Dp = 24.dp
    val spaceXl: Dp = 32.dp
    /**
     * Computed getter that returns spaceSm, so both names always yield 12.dp.
     */
    val spaceSmall: Dp get() = spaceSm

    // -- Glass effects --
    val BorderWidth: Dp = 0.5.dp
    val BlurRadius: Dp = 24.dp
    val BlurRadiusLight: Dp = 16.dp

    // -- Surface alpha values --
    const val SurfaceAlpha: Float = 0.65f
    const val SurfaceAlphaThick: Float = 0.80f
    const val BorderAlpha: Float = 0.06f

    // -- Specular highlight --
    const val HighlightAlpha: Float = 0.12f
    /**
     * Fraction along GlassSurface's diagonal highlight gradient at which the highlight has fully
     * faded to transparent, so at 0.45 it covers a bit under half the diagonal.
     */
    const val HighlightStop: Float = 0.45f

    // -- Elevation --
    val ElevationNone: Dp = 0.dp
    val elevationLow: Dp = 2.dp
    val ElevationMedium: Dp = 6.dp
    val ElevationHigh: Dp = 12.dp

    // -- FAB glow --
    const val FabGlowAlpha: Float = 0.15f
    val FabGlowRadius: Dp = 16.dp

    // -- Animation --
    const val PressScale: Float = 0.975f
    const val PressAnimDuration: Int = 120
    const val TransitionDuration: Int = 300
}
