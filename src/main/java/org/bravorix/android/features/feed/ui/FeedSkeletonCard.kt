package org.bravorix.android.features.feed.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.bravorix.android.ui.glass.GlassTokens

/**
 * Placeholder card shown while the feed is loading.
 */
@Composable
fun FeedSkeletonCard(modifier: Modifier = Modifier) {
    // Nothing is drawn inside, so the card's height must come from the caller's modifier. The
    // padding comes after fillMaxWidth, so the drawn card is inset from the edges.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = GlassTokens.spaceMd),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
    }
}
