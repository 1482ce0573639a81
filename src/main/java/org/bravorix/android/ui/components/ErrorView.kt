/*
 * Renders a centred, full-size error state with an error-tinted icon, the message text and a Retry
 * button. The view holds no state. Pressing Retry only calls onRetry, so the caller decides what
 * to retry and when to stop showing this view.
 */
package org.bravorix.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.bravorix.android.ui.glass.GlassTokens

/**
 * Full-size error state: an icon, [message] and a Retry button that calls [onRetry].
 */
@Composable
fun ErrorView(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(GlassTokens.spaceLg),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm),
        ) {
            // The icon has no content description, so accessibility services read only the message
            // and the button.
            Icon(
                Icons.Filled.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.error,
            )
            // The message is centred so that long errors wrap evenly under the icon.
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
            // The button does nothing but call onRetry and does not disable itself, so repeated
            // taps call onRetry repeatedly.
            Button(onClick = onRetry) { Text("Retry") }
        }
    }
}
