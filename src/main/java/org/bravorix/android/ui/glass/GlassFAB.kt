/*
 * Wraps FloatingActionButton as a circle filled with the glass accent colour.
 */
package org.bravorix.android.ui.glass

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Round floating action button in the glass accent colour.
 */
@Composable
fun GlassFAB(
    icon: ImageVector,
    onClick: () -> Unit,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // The icon colour comes from the Material scheme's onSecondary, not from the glass colours,
    // while the fill is the glass accent.
    FloatingActionButton(
        onClick = onClick,
        modifier = modifier,
        shape = CircleShape,
        containerColor = glassColors().accent,
        contentColor = MaterialTheme.colorScheme.onSecondary,
    ) {
        // A null contentDescription leaves the icon unlabelled for accessibility services.
        Icon(icon, contentDescription = contentDescription)
    }
}
