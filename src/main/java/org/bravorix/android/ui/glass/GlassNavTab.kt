package org.bravorix.android.ui.glass

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One tab of [GlassBottomNavBar]; route is what onTabSelected reports.
 */
data class GlassNavTab(val route: String, val label: String, val icon: ImageVector)
