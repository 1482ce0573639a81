/*
 * Builds the top bar's title and menu button. On the feed route with a mode label, the title is
 * that label, made tappable with a dropdown arrow when a tap callback is given. Any other route
 * shows its label from bottomTabs, then from drawerSections, and otherwise a label built from the
 * route string. The menu button opens the drawer from a coroutine, because DrawerState.open
 * suspends.
 */
package org.bravorix.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bravorix.android.ui.glass.GlassColorScheme

/**
 * Top bar title: the tab or drawer label of [selectedRoute]. On the feed it is the feed mode
 * label, which opens the mode picker through [onFeedModeTap].
 */
@Composable
internal fun topBarTitle(
    selectedRoute: String,
    feedModeLabel: String?,
    onFeedModeTap: (() -> Unit)?,
    gc: GlassColorScheme,
) {
    // The feed branch needs both the "feed" route and a non-null label, so a null label falls back
    // to the normal lookup.
    if (selectedRoute == "feed" && feedModeLabel != null) {
        // The row is clickable only when onFeedModeTap is given, and the arrow shows only then
        // too, so a missing callback gives plain text.
        Row(
            modifier = if (onFeedModeTap != null) Modifier.clickable(onClick = onFeedModeTap) else Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight with fill = false lets a long label shrink and ellipsize so the arrow stays
            // visible, without stretching a short label.
            TitleText(feedModeLabel, gc, Modifier.weight(1f, fill = false))
            if (onFeedModeTap != null) {
                Icon(Icons.Default.ArrowDropDown, "Switch feed", tint = gc.onGlassSecondary)
            }
        }
    } else {
        // Labels are looked up first in bottomTabs, then in every drawer section's items. If
        // neither has the route, underscores become spaces and the first letter is capitalised, so
        // "group_ride" becomes "Group ride".
        val label = bottomTabs.firstOrNull { it.route == selectedRoute }?.label
            ?: drawerSections.flatMap { it.items }.firstOrNull { it.route == selectedRoute }?.label
            ?: selectedRoute.replace('_', ' ').replaceFirstChar { it.uppercase() }
        TitleText(label, gc)
    }
}

/**
 * The title is kept to one line and ellipsized, so it cannot grow the bar's height.
 */
@Composable
private fun TitleText(text: String, gc: GlassColorScheme, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = gc.onGlass,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Menu button that opens the navigation drawer.
 */
@Composable
internal fun topBarNavigationIcon(scope: CoroutineScope, drawerState: DrawerState, gc: GlassColorScheme) {
    // open() is a suspending animation, so it is launched in the given scope, not called from the
    // click handler directly.
    IconButton(onClick = { scope.launch { drawerState.open() } }) {
        Icon(Icons.Default.Menu, contentDescription = "Menu", tint = gc.onGlass)
    }
}
