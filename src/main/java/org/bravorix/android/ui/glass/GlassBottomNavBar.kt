/*
 * Draws the bottom navigation bar as a thick glass surface holding one equal-width, clickable
 * column per tab. A tab's column holds its icon, with an optional badge, and its label. The
 * selected tab is the one whose route equals selectedRoute, and it gets the accent tint and a
 * semibold label. A tap reports only the tab's route through onTabSelected, so the caller owns the
 * selection.
 */
package org.bravorix.android.ui.glass

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.bravorix.android.ui.theme.ActiveGreen

/**
 * Bottom bar on thick glass: 72dp high above the navigation bar, one equal-width slot per tab.
 * A tab shows its count from [badgeCounts] when above zero, otherwise a green dot when its route
 * is in [tabsWithLightDot].
 */
@Composable
fun GlassBottomNavBar(
    tabs: List<GlassNavTab>,
    selectedRoute: String,
    onTabSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    badgeCounts: Map<String, Int> = emptyMap(),
    tabsWithLightDot: Set<String> = emptySet(),
) {
    val colors = glassColors()
    GlassSurfaceThick(
        modifier = modifier.fillMaxWidth(),
        shape = RectangleShape,
    ) {
        // navigationBarsPadding comes before height, so the 72dp row sits above the system
        // navigation bar while the glass surface extends behind it.
        Row(
            modifier = Modifier
                .navigationBarsPadding()
                .fillMaxWidth()
                .height(72.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each column has weight 1f, so all tabs share the width equally whatever their label
            // length.
            for (tab in tabs) {
                val selected = tab.route == selectedRoute
                val tint = if (selected) colors.accent else colors.onGlassSecondary
                // A route missing from badgeCounts counts as zero.
                val count = badgeCounts[tab.route] ?: 0
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { onTabSelected(tab.route) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A positive count takes precedence over the dot, so a route in both sets
                    // shows only the number.
                    BadgedBox(
                        badge = {
                            if (count > 0) {
                                // Counts above 99 are capped in the text, so 150 shows as "99+".
                                Badge { Text(if (count > 99) "99+" else count.toString()) }
                            } else if (tab.route in tabsWithLightDot) {
                                // A Badge without content draws only a small dot.
                                Badge(containerColor = ActiveGreen)
                            }
                        },
                    ) {
                        // The tab label serves as the icon's content description.
                        Icon(tab.icon, contentDescription = tab.label, tint = tint)
                    }
                    // The label shares the icon's tint and is kept to one ellipsized line, so long
                    // labels cannot push the row's height past 72dp.
                    Text(
                        text = tab.label,
                        color = tint,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
