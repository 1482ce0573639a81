/*
 * Renders a centred empty state that fills all the space it is given: an optional emoji above a
 * bold title and a secondary subtitle. It holds no state and draws only what its parameters pass
 * in.
 */
package org.bravorix.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import org.bravorix.android.ui.glass.GlassTokens

/**
 * Full-size empty state: an optional [emoji], a [title] and a [subtitle], centred.
 */
@Composable
fun EmptyStateView(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    emoji: String? = null,
) {
    // The caller's modifier comes first and fillMaxSize is added after it, so the box always takes
    // the full space left by the caller's constraints and centres the column in it.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(GlassTokens.spaceLg),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs),
        ) {
            // With no emoji, the title becomes the top line and no empty gap is left.
            if (emoji != null) {
                Text(text = emoji, style = MaterialTheme.typography.displaySmall)
            }
            // Centre alignment keeps long titles centred when they wrap onto several lines.
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
            // The subtitle uses the variant colour so that it reads as secondary to the title.
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
