package org.bravorix.android.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * isSecondary is false unless it is passed explicitly.
 */
data class DrawerItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val isSecondary: Boolean = false,
)
