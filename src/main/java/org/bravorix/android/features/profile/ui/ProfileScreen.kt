/*
 * Shows the signed-in user's profile from ProfileViewModel. While no user is loaded, it shows an
 * error with a retry button or a loading view. Otherwise it shows a scrolling column with the
 * avatar, names, a details card, the connected-apps card and navigation rows. The Strava
 * disconnect dialog is driven by a flag this screen owns and hands, together with the user state,
 * to ConnectedAppsScreenContent. This screen itself only ever clears that flag.
 */
package org.bravorix.android.features.profile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.ui.components.ErrorView
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.components.UserAvatar
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassDialog
import org.bravorix.android.ui.glass.GlassTokens

/**
 * The signed-in user's profile: picture, name, body and bike details, clubs and the Strava link,
 * with the ways to edit it, open the settings and the connected apps.
 */
@Composable
fun ProfileScreen(
    onNavigateToEditProfile: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToConnectedApps: () -> Unit,
    isConnected: Boolean,
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    // The user is kept as a State holder rather than a delegate, so the same holder can be passed
    // to ConnectedAppsScreenContent below.
    val userState = viewModel.user.collectAsState()
    val user = userState.value
    val clubs by viewModel.clubs.collectAsState()
    val error by viewModel.error.collectAsState()
    val showDisconnectStravaDialog = remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme

    // The early return leaves out the whole profile, dialog included, until a user exists. error
    // is a delegated property, so it cannot be smart-cast, and it is asserted non-null right after
    // its null check.
    if (user == null) {
        if (error != null) ErrorView(message = error!!, onRetry = { viewModel.loadProfile() }) else LoadingView()
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GlassTokens.spaceMd),
        verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceMd),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The offline note is only a hint; the fields below come from whatever user the view model
        // currently holds.
        if (!isConnected) Text("Offline: showing the saved profile", color = scheme.outline, style = MaterialTheme.typography.bodySmall)
        UserAvatar(imageUrl = user.bestProfilePictureUrl, initials = user.initials, size = 96.dp)
        Text(user.fullName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("@${user.username}  ·  ${user.email}", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(GlassTokens.spaceMd), verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) {
                ProfileDetail("Nationality", user.nationality)
                ProfileDetail("Gender", user.gender)
                ProfileDetail("Date of birth", user.dateOfBirth)
                // Numbers are printed with their toString, so a Double weight of 72.0 shows as
                // "72.0 kg".
                ProfileDetail("Weight", user.weight?.let { "$it kg" })
                ProfileDetail("Height", user.heightCm?.let { "$it cm" })
                ProfileDetail("Body fat", user.bodyFat?.let { "$it %" })
                ProfileDetail("Bike", user.bikeType)
                // Club names are joined with ", ". An empty list gives an empty string, which
                // becomes null so the row shows the dash.
                ProfileDetail("Clubs", clubs.joinToString { it.name }.ifEmpty { null })
            }
        }
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(GlassTokens.spaceMd)) {
                // Receives the State and MutableState holders themselves, so it reads the current
                // user and can set the flag that opens the disconnect dialog at the end of this
                // screen.
                ConnectedAppsScreenContent(scheme, LocalContext.current, userState, showDisconnectStravaDialog)
            }
        }
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Column {
                SettingsRow(Icons.Filled.Edit, "Edit profile", "Name, body data and picture", onNavigateToEditProfile)
                SettingsRow(Icons.Filled.Link, "Connected apps", "Strava, Google, Health Connect", onNavigateToConnectedApps)
                SettingsRow(Icons.Filled.Settings, "Settings", "Appearance, language, notifications", onNavigateToSettings)
            }
        }
    }

    // Confirm closes the dialog and then calls disconnectStrava; dismissing or Cancel only closes
    // it.
    if (showDisconnectStravaDialog.value) {
        GlassDialog(
            onDismissRequest = { showDisconnectStravaDialog.value = false },
            title = { Text("Disconnect Strava?") },
            text = { Text("Your activities stay in your profile, but new ones are no longer imported.") },
            confirmButton = {
                TextButton(onClick = {
                    showDisconnectStravaDialog.value = false
                    viewModel.disconnectStrava()
                }) { Text("Disconnect", color = scheme.error) }
            },
            dismissButton = { TextButton(onClick = { showDisconnectStravaDialog.value = false }) { Text("Cancel") } },
        )
    }
}

/** One label/value line of the profile card; "—" stands for a value that is not set. */
@Composable
private fun ProfileDetail(label: String, value: String?) {
    // SpaceBetween puts the label at the start of the row and the value at the end.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value ?: "—", fontWeight = FontWeight.Medium)
    }
}
