/*
 * Draws a rounded placeholder block whose fill pulses between two faint opacities of the onSurface
 * colour. The infinite transition drives the alpha, and reading that alpha in the background
 * modifier redraws the block on each frame of the pulse.
 */
package org.bravorix.android.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified

/**
 * Pulsing placeholder block shown while content loads. Without a [width] it fills the width.
 */
@Composable
fun SkeletonLoader(
    height: Dp,
    modifier: Modifier = Modifier,
    width: Dp = Dp.Unspecified,
) {
    // The transition runs for as long as the skeleton stays in composition and stops when it
    // leaves.
    val transition = rememberInfiniteTransition(label = "skeleton")
    // The alpha moves from 0.08 to 0.18 over 800 ms and back again in Reverse mode, so one full
    // pulse takes 1.6 s.
    val alpha by transition.animateFloat(
        initialValue = 0.08f,
        targetValue = 0.18f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "skeleton_alpha",
    )
    // An unspecified width, the default, fills the available width. The clip comes before the
    // background, so the fill follows the 6dp rounded corners.
    Box(
        modifier = modifier
            .then(if (width.isSpecified) Modifier.width(width) else Modifier.fillMaxWidth())
            .height(height)
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = alpha)),
    )
}
