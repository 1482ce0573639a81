/*
 * Wraps caller content in a full-width GlassSurface that shrinks while pressed. One interaction
 * source feeds both the click handling and the pressed-state reader, so the scale follows touches
 * only when onClick is given.
 */
package org.bravorix.android.ui.glass

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Shape

/**
 * Interactive glass card with press-scale feedback.
 * Glass surface that scales to 0.975 while pressed.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(GlassTokens.radiusMedium),
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Remembered so the same source survives recomposition; the clickable modifier emits presses
    // into it and the line below reads them.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Animates toward GlassTokens.PressScale while pressed and back to 1f on release, over
    // GlassTokens.PressAnimDuration milliseconds.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) GlassTokens.PressScale else 1f,
        animationSpec = tween(durationMillis = GlassTokens.PressAnimDuration),
        label = "card_press",
    )

    // With a null onClick nothing emits presses, so the scale stays at 1f.
    val clickMod = if (onClick != null) {
        // A null indication drops the default ripple, leaving the scale as the only press
        // feedback.
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )
    } else Modifier

    // Scale comes before the click modifier, so the whole surface shrinks.
    GlassSurface(
        modifier = modifier
            .fillMaxWidth()
            .scale(pressScale)
            .then(clickMod),
        shape = shape,
        elevation = GlassTokens.elevationLow,
    ) {
        Box(modifier = Modifier.padding(GlassTokens.spaceMd)) {
            content()
        }
    }
}
