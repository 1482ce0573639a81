/*
 * Shows the Strava entry of a connected-apps list: an icon, a status line and one action button
 * chosen from the current user. Every branch tests userState.value?.stravaConnected == true, so a
 * null user or a null flag reads as not connected. Disconnect only raises the caller's dialog
 * flag, while Connect opens an OAuth URL on the backend in whatever app handles ACTION_VIEW.
 * Because userState is a Compose State, a change to the user recomposes the label, the button and
 * the footer together.
 */
package org.bravorix.android.features.profile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.bravorix.android.core.network.ApiConfig
import org.bravorix.android.features.auth.data.User
import org.bravorix.android.ui.theme.accent
import org.bravorix.android.ui.theme.error
import org.bravorix.android.ui.theme.success

/**
 * The caller owns both states: this composable reads userState and only ever writes true into
 * showDisconnectStravaDialog; it never shows the dialog or sets the flag back to false.
 */
@Composable
fun ConnectedAppsScreenContent(
    scheme: ColorScheme,
    context: Context,
    userState: State<User?>,
    showDisconnectStravaDialog: MutableState<Boolean>
) {
    Column() {
        // SpaceBetween pushes the icon and labels to the start and the button to the end of the
        // full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is decorative, so contentDescription is null and screen readers rely on
                // the text beside it.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.DirectionsBike,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = scheme.primary
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column() {
                    Text(
                        text = "Strava",
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The label and its color use the same test, so "Connected" always appears in
                    // the success color and "Not connected" in the outline color.
                    Text(
                        text = if (userState.value?.stravaConnected == true) "Connected" else "Not connected",
                        color = if (userState.value?.stravaConnected == true) success else scheme.outline,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            if (userState.value?.stravaConnected == true) {
                // Nothing is disconnected here; setting the flag lets the caller ask for
                // confirmation first.
                OutlinedButton(
                    onClick = { showDisconnectStravaDialog.value = true },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = error)
                ) {
                    Text("Disconnect")
                }
            } else {
                // The URL is joined with no separator, so baseUrl must end with a slash for the
                // path to read auth/strava; mobile=true is passed to the backend as a query flag.
                Button(
                    onClick = {
                        val stravaOAuthUrl = "${ApiConfig.baseUrl}auth/strava?mobile=true"
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(stravaOAuthUrl))
                        context.startActivity(intent)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = accent)
                ) {
                    Text("Connect")
                }
            }
        }

        // The divider and sync note show only while connected, matching the Disconnect branch
        // above.
        if (userState.value?.stravaConnected == true) {
            Spacer(modifier = Modifier.height(12.dp))

            HorizontalDivider(color = scheme.outlineVariant)

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "Your Strava activities are automatically synced. Disconnect to stop syncing.",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
