package org.bravorix.android.ui.glass

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/**
 * Null colour arguments fall back to the current glassColors() palette, so callers override only
 * the colours that differ.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(GlassTokens.radiusMedium),
    fillColor: Color? = null,
    borderColor: Color? = null,
    highlightColor: Color? = null,
    elevation: Dp = GlassTokens.elevationLow,
    blurEnabled: Boolean = true,
    blurRadius: Dp = GlassTokens.BlurRadius,
    content: @Composable () -> Unit
) {
    val colors = glassColors()
    val fill = fillColor ?: colors.glassFill
    val border = borderColor ?: colors.glassBorder
    val highlight = highlightColor ?: colors.highlightGradient

    // Specular highlight: diagonal gradient overlay fading out from the top-left corner
    val highlightBrush = Brush.linearGradient(
        colorStops = arrayOf(
            0f to highlight,
            GlassTokens.HighlightStop to Color.Transparent
        ),
        start = Offset.Zero,
        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
    )

    // A transparent border turns off both the border and the shadow, so elevation has no effect on
    // borderless surfaces.
    val hasBorder = border != Color.Transparent

    // Build surface modifier chain: shadow -> clip -> background -> onDraw(highlight) -> border
    val surfacePrefix = modifier
        .then(
            if (hasBorder) Modifier.shadow(elevation = elevation, shape = shape)
            else Modifier
        )
        .clip(shape)
        .background(fill)

    // Specular highlight must draw AFTER the background fill so it overlays it
    // Use drawWithContent so the gradient renders on top of the drawn content
    val surface = surfacePrefix.drawWithContent {
        drawContent()
        // The rect covers the full bounds but stays inside the shape because clip(shape) runs
        // earlier in the chain. It also tints the children.
        drawRect(highlightBrush)
    }.then(
        if (hasBorder) Modifier.border(GlassTokens.BorderWidth, border, shape)
        else Modifier
    )

    // Children stack from the top-start corner, and no padding is added here.
    Box(
        modifier = surface,
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

/**
 * Thick variant of GlassSurface using the thick glass fill.
 */
@Composable
fun GlassSurfaceThick(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(GlassTokens.radiusMedium),
    elevation: Dp = GlassTokens.elevationLow,
    content: @Composable () -> Unit
) {
    // Only the fill changes. Border, highlight and elevation behave as in GlassSurface.
    val colors = glassColors()
    GlassSurface(
        modifier = modifier,
        shape = shape,
        fillColor = colors.glassFillThick,
        elevation = elevation,
        content = content
    )
}

/**
 * Checks if the current API level supports BlurEffect (API 31+).
 */
fun supportsBlur(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
