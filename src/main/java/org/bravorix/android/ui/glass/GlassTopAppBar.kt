/*
 * Lays out the app bar on a thick glass surface as one row: the navigation icon, a title box that
 * takes the remaining width, then the actions. Every slot is drawn inside a content-colour
 * provider, so content that sets no colour takes the glass text colour.
 */
package org.bravorix.android.ui.glass

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Top bar on thick glass: 64dp high below the status bar, with the navigation icon, the title and
 * the actions in one row. Icons without a tint take the glass text colour.
 */
@Composable
fun GlassTopAppBar(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    val colors = glassColors()
    GlassSurfaceThick(
        modifier = modifier.fillMaxWidth(),
        shape = RectangleShape,
    ) {
        // LocalContentColor is set to onGlass, so Icons and Text without their own colour use it
        // in every slot.
        CompositionLocalProvider(LocalContentColor provides colors.onGlass) {
            // statusBarsPadding comes before height, so the 64dp row starts below the status bar
            // and the glass extends behind it.
            Row(
                modifier = Modifier
                    .statusBarsPadding()
                    .fillMaxWidth()
                    .height(64.dp)
                    .padding(horizontal = GlassTokens.spaceXxs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                navigationIcon()
                // The title box has weight 1f, so it takes all the width the icon and the actions
                // leave and pushes the actions to the end.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = GlassTokens.spaceXs),
                ) {
                    title()
                }
                // The actions get their own RowScope, so a caller can use row modifiers such as
                // weight on them.
                Row(verticalAlignment = Alignment.CenterVertically, content = actions)
            }
        }
    }
}
