/*
 * Shows a fixed "Pending Requests" heading as a lazy-list item, in semibold small title type and
 * the scheme's on-glass colour.
 */
package org.bravorix.android.features.club.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.bravorix.android.ui.glass.GlassColorScheme

@Composable
internal fun LazyItemScope.PendingRequestsHeader(gc: GlassColorScheme) {
    // The heading is a literal string rather than a string resource, so it is not localised.
    Text(
        "Pending Requests",
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = gc.onGlass,
    )
}
