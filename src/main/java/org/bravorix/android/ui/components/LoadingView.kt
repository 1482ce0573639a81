/*
 * Provides two loading indicators. LoadingView fills the available space with a centred spinner
 * and an optional caption. LoadingIndicator is a small padded spinner for use inside rows and
 * lists, such as the Today header.
 */
package org.bravorix.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.bravorix.android.ui.glass.GlassTokens

/**
 * Full-size loading state: a centred spinner, with [message] below it when given.
 */
@Composable
fun LoadingView(
    message: String? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied before fillMaxSize, so the spinner centres in whatever
    // space the caller leaves.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm),
        ) {
            // The spinner has no progress value, so it spins without end until it is removed.
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            // Without a message only the spinner shows, with no empty gap below it.
            if (message != null) {
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = GlassTokens.spaceLg),
                )
            }
        }
    }
}

/**
 * Small inline spinner, e.g. at the foot of a list that is loading more.
 */
@Composable
fun LoadingIndicator(modifier: Modifier = Modifier) {
    // The spinner is 24dp with a 2dp stroke, and spaceMd padding surrounds it, so the whole box is
    // larger than the spinner itself.
    Box(modifier = modifier.padding(GlassTokens.spaceMd), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
