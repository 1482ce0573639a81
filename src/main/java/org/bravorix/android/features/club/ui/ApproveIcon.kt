/*
 * Draws the check-mark icon for approving a join request, tinted with the scheme's accent colour
 * and labelled "Approve" for accessibility.
 */
package org.bravorix.android.features.club.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import org.bravorix.android.ui.glass.GlassColorScheme

@Composable
internal fun ApproveIcon(gc: GlassColorScheme) {
    Icon(Icons.Filled.Check, contentDescription = "Approve", tint = gc.accent)
}
