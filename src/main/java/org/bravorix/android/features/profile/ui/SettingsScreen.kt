/*
 * Shows the settings screen, backed by ProfileViewModel. It holds appearance and language chips,
 * notification and biometric-lock switches, the default voice clubs row and dialog, and links to
 * connected apps and about. Each control reads a state from the view model and writes changes back
 * through one of its methods, with no local copy of the values. The voice-club dialog's open flag
 * lives here. It is handed to SettingsVoiceClubsRow and cleared on dismiss or after the chosen ids
 * are saved.
 */
package org.bravorix.android.features.profile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassDialog
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.glass.GlassTopAppBar

/**
 * Each pair holds the stored value first and the chip label second; OptionChips compares the first
 * element with the current setting.
 */
private val darkModeOptions = listOf("system" to "System", "light" to "Light", "dark" to "Dark")
/**
 * These language codes are passed to updateLanguage as they stand.
 */
private val languageOptions = listOf("en" to "English", "fr" to "Français", "de" to "Deutsch")

/**
 * App settings: appearance, language, notifications, app lock, default voice clubs, connected apps
 * and about.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onConnectedApps: () -> Unit,
    onAbout: () -> Unit,
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    // These four are collected with an initial value, which the chips and switches show until the
    // first value arrives. Until then appearance reads "dark", language reads "en" and both
    // switches are off.
    val darkMode by viewModel.darkMode.collectAsState(initial = "dark")
    val language by viewModel.language.collectAsState(initial = "en")
    val notificationsEnabled by viewModel.notificationsEnabled.collectAsState(initial = false)
    val biometricLock by viewModel.biometricLockEnabled.collectAsState(initial = false)
    // Kept as State holders, like the dialog flag, because the row and dialog below take the
    // holder or read its value where it is used.
    val voiceClubIds = viewModel.defaultVoiceClubIds.collectAsState()
    val clubs by viewModel.clubs.collectAsState()
    val user = viewModel.user.collectAsState()
    val showVoiceClubsDialog = remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme

    Scaffold(
        topBar = { GlassTopAppBar(title = { Text("Settings") }, navigationIcon = { BackNavigationIcon(onClick = onBack) }) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(GlassTokens.spaceMd),
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceMd),
        ) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(GlassTokens.spaceMd), verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) {
                    OptionChips(Icons.Filled.DarkMode, "Appearance", darkModeOptions, darkMode, viewModel::setDarkMode)
                    OptionChips(Icons.Filled.Language, "Language", languageOptions, language, viewModel::updateLanguage)
                }
            }
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Column {
                    // The switch maps to two separate calls: turning it on calls
                    // enableNotifications and turning it off calls disableNotifications.
                    SwitchRow("Notifications", notificationsEnabled) {
                        if (it) viewModel.enableNotifications() else viewModel.disableNotifications()
                    }
                    SwitchRow("Biometric app lock", biometricLock, viewModel::setBiometricLock)
                    // SettingsVoiceClubsRow is built with the ids state and the dialog flag, then
                    // drawn through Content().
                    SettingsVoiceClubsRow(voiceClubIds, showVoiceClubsDialog).Content()
                }
            }
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Column {
                    // Built with the connected-apps callback, the colour scheme and the user
                    // state, then drawn through Content().
                    SettingsConnectedAppsContent(onConnectedApps, scheme, user).Content()
                    SettingsRow(Icons.Filled.Link, "All connected apps", "Strava, Google, Health Connect", onConnectedApps)
                    SettingsRow(Icons.Filled.Info, "About", "Version and app information", onAbout)
                }
            }
        }
    }

    // The dialog is composed only while the flag is true, so its checked set is seeded again from
    // the saved ids on each opening. Saving stores the ids and closes the dialog.
    if (showVoiceClubsDialog.value) {
        DefaultVoiceClubsDialog(clubs, voiceClubIds.value, onDismiss = { showVoiceClubsDialog.value = false }) {
            viewModel.setDefaultVoiceClubs(it)
            showVoiceClubsDialog.value = false
        }
    }
}

/** A clickable settings line: icon, title and a smaller subtitle. */
@Composable
fun SettingsRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // The whole row is the click target. The icon has no content description because the title
    // beside it names the row.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(GlassTokens.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm),
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Column {
            Text(title, fontWeight = FontWeight.Medium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A title with a Switch at its end. Only the Switch reacts to taps, and onChange receives the new
 * checked value.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = GlassTokens.spaceMd, vertical = GlassTokens.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Emits two rows straight into the caller's column: the icon and title, then one chip per option.
 * A chip is selected when its value equals selected, so a value outside the options, such as
 * "auto", leaves every chip unselected. Tapping a chip calls onSelect even if that chip is already
 * selected.
 */
@Composable
private fun OptionChips(icon: ImageVector, title: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm)) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text(title, fontWeight = FontWeight.Medium)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

/** Picks the clubs a voice note goes to by default; confirming saves the checked ids. */
@Composable
private fun DefaultVoiceClubsDialog(clubs: List<Club>, selectedIds: List<Int>, onDismiss: () -> Unit, onConfirm: (List<Int>) -> Unit) {
    // Seeded once each time the dialog enters composition; later changes to selectedIds do not
    // reset the checks.
    val checked = remember { mutableStateOf(selectedIds.toSet()) }
    // Save returns the ids in the order of the clubs list and drops checked ids that are no longer
    // in it. For example, clubs 3, 5 and 9 with checks {9, 3, 7} give [3, 9].
    GlassDialog(
        onDismissRequest = onDismiss,
        title = { Text("Default voice clubs") },
        text = {
            Column {
                // With no clubs, only this note shows, and Save returns an empty list.
                if (clubs.isEmpty()) Text("You are not a member of any club yet.")
                clubs.forEach { club ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // A tap toggles the club's id: with {3} checked, tapping club 5 gives
                            // {3, 5}, and then tapping club 3 gives {5}.
                            checked.value = if (club.id in checked.value) checked.value - club.id else checked.value + club.id
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null, so the box only displays the state and the
                        // row's click does the toggling.
                        Checkbox(checked = club.id in checked.value, onCheckedChange = null)
                        Text(club.name)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(clubs.map { it.id }.filter { it in checked.value }) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
