package org.bravorix.android.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * navigateOutside is false unless it is passed explicitly.
 */
data class DrawerItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val navigateOutside: Boolean = false,
)
