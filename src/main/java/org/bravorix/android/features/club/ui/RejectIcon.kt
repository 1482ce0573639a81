/*
 * Draws the close icon for rejecting a join request, tinted with the scheme's error colour and
 * labelled "Reject" for accessibility.
 */
package org.bravorix.android.features.club.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import org.bravorix.android.ui.glass.GlassColorScheme

@Composable
internal fun RejectIcon(gc: GlassColorScheme) {
    Icon(Icons.Filled.Close, contentDescription = "Reject", tint = gc.error)
}
