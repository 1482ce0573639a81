/*
 * Renders two settings rows that show whether the current user's Strava and Google accounts are
 * linked, with an inset divider between them. Both rows get the same callback, so tapping either
 * one runs the connected-apps action. The user is read through a State at composition time, so a
 * change to it recomposes both subtitles.
 */
package org.bravorix.android.features.profile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.bravorix.android.features.auth.data.User

internal class SettingsConnectedAppsContent(
    private val onConnectedApps: () -> Unit,
    private val cs: ColorScheme,
    private val user: State<User?>,
) {
    @Composable
    fun Content() {
        Column {
            SettingsRow(
                icon = Icons.AutoMirrored.Filled.DirectionsBike,
                title = "Strava",
                subtitle = if (user.value?.stravaConnected == true) "Connected" else "Not connected",
                onClick = onConnectedApps,
            )
            // The divider is inset 16dp on both sides and takes its color from the scheme's
            // outlineVariant.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = cs.outlineVariant,
            )
            SettingsRow(
                icon = Icons.Filled.AccountCircle,
                title = "Google",
                subtitle = if (user.value?.googleConnected == true) "Connected" else "Not connected",
                onClick = onConnectedApps,
            )
        }
    }
}
