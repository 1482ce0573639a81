/*
 * Pairs a route with the label and icon for one tab.
 */
package org.bravorix.android.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomTab(val route: String, val label: String, val icon: ImageVector)
