/*
 * Renders the title block of a club's detail list: the full name in bold, the short name in a
 * secondary colour, an optional description, and a divider that closes the block.
 */
package org.bravorix.android.features.club.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.ui.glass.GlassColorScheme
import org.bravorix.android.ui.glass.GlassTokens

// ─── Items ────────────────────────────────────────────────────────────────────

@Composable
internal fun LazyItemScope.ClubDetailTitleItem(club: Club, scheme: GlassColorScheme) {
    // The column stacks its children top-down and start-aligned; these explicit arguments are the
    // same as Column's defaults.
    Column(verticalArrangement = Arrangement.Top, modifier = Modifier, horizontalAlignment = Alignment.Start) {
        Text(club.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = scheme.onGlass)

        // Short name
        Text(club.shortName, style = MaterialTheme.typography.bodyMedium, color = scheme.onGlassSecondary)

        // Description
        club.description?.let { desc ->
            Spacer(Modifier.height(GlassTokens.spaceXs))

            Text(desc, style = MaterialTheme.typography.bodyMedium, color = scheme.onGlass)
        }
        // When the description is null, its extra-small spacer is skipped too, so this small
        // spacer alone separates the short name from the divider.
        Spacer(Modifier.height(GlassTokens.spaceSm))
        // The divider marks the end of the title item and uses the scheme's glass border colour.
        HorizontalDivider(color = scheme.glassBorder)
    }
}
