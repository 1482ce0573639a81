/*
 * Draws a fixed placeholder card for the loading feed, with a header row, two body bars, a row of
 * three short bars and a tall block. It holds no state and takes only a modifier, so every copy
 * looks the same. All bar sizes are fixed dp values, and the gaps come from GlassTokens.
 */
package org.bravorix.android.features.feed.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.bravorix.android.ui.components.SkeletonLoader
import org.bravorix.android.ui.glass.GlassTokens

/**
 * Placeholder card shown while the feed is loading.
 */
@Composable
fun FeedSkeletonCard(modifier: Modifier = Modifier) {
    // The padding comes after fillMaxWidth, so the drawn card is inset from the edges.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = GlassTokens.spaceMd),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        // spacedBy puts spaceXs between every child, Spacers included, so each Spacer below adds
        // to the gaps on both sides of it.
        Column(
            modifier = Modifier.padding(GlassTokens.spaceMd),
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs),
            ) {
                // An empty 40dp circle stands for the avatar.
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    content = {},
                )
                // The name bar (120dp) is wider than the line under it (80dp), so the header reads
                // as two text lines of different lengths.
                Column(
                    verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXxs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    SkeletonLoader(
                        width = 120.dp,
                        height = 14.dp,
                    )
                    SkeletonLoader(
                        width = 80.dp,
                        height = 12.dp,
                    )
                }
            }
            // Gap from header to body is spaceXs + spaceXs + spaceXs: the arrangement gap, this
            // Spacer, then the next arrangement gap.
            Spacer(Modifier.height(GlassTokens.spaceXs))
            // No width is passed here, so SkeletonLoader's own default width applies.
            SkeletonLoader(height = 16.dp)
            SkeletonLoader(
                width = 200.dp,
                height = 14.dp,
            )
            // This gap is spaceXs + spaceXxs + spaceXs, a little smaller than the one above the
            // body bars.
            Spacer(Modifier.height(GlassTokens.spaceXxs))
            // Three equal 60dp bars spaced by spaceMd.
            Row(
                horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceMd),
                verticalAlignment = Alignment.Top,
            ) {
                SkeletonLoader(
                    width = 60.dp,
                    height = 14.dp,
                )
                SkeletonLoader(
                    width = 60.dp,
                    height = 14.dp,
                )
                SkeletonLoader(
                    width = 60.dp,
                    height = 14.dp,
                )
            }
            Spacer(Modifier.height(GlassTokens.spaceXs))
            // At 140dp this block is the tallest element, and its width is left to
            // SkeletonLoader's default.
            SkeletonLoader(height = 140.dp)
        }
    }
}
