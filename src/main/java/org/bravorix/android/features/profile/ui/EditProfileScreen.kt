/*
 * Lets the user edit their profile through ProfileViewModel. The text fields are seeded from the
 * loaded user, Save sends them all through updateProfile, and a true saveSuccess clears the flag
 * and calls onBack. The picture is changed through the system content picker, whose bytes go to
 * uploadProfilePicture, or removed with deleteProfilePicture. The password is changed through a
 * dialog that calls changePassword. Errors from the view model appear as one line above the
 * fields.
 */
package org.bravorix.android.features.profile.ui

import org.bravorix.android.features.auth.ui.AuthField
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.ui.components.UserAvatar
import org.bravorix.android.ui.glass.GlassDialog
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.glass.GlassTopAppBar

/**
 * Edits the profile fields, the profile picture and the password. A successful save returns to the
 * previous screen; the language is kept as it is (it is changed in the settings).
 */
@Composable
fun EditProfileScreen(
    onBack: () -> Unit,
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    val user by viewModel.user.collectAsState()
    val isSaving by viewModel.isSaving.collectAsState()
    val error by viewModel.error.collectAsState()
    val saveSuccess by viewModel.saveSuccess.collectAsState()
    val context = LocalContext.current
    var showPasswordDialog by remember { mutableStateOf(false) }

    // Keyed on saveSuccess, so the effect runs each time the flag changes. The flag is cleared
    // before leaving so it is no longer true the next time this effect starts with the same view
    // model.
    LaunchedEffect(saveSuccess) {
        if (saveSuccess) {
            viewModel.clearSaveSuccess()
            onBack()
        }
    }

    // GetContent returns null when the picker is cancelled, and openInputStream may return null
    // too; in either case nothing is uploaded. The whole image is read into memory, and use closes
    // the stream once the bytes are handed to uploadProfilePicture.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { context.contentResolver.openInputStream(it)?.use { s -> viewModel.uploadProfilePicture(s.readBytes()) } }
    }

    // Keyed on the user, so a loaded or saved profile resets the fields to the stored values.
    var firstName by remember(user) { mutableStateOf(user?.firstName ?: "") }
    var lastName by remember(user) { mutableStateOf(user?.lastName ?: "") }
    var nationality by remember(user) { mutableStateOf(user?.nationality ?: "") }
    var gender by remember(user) { mutableStateOf(user?.gender ?: "") }
    var dateOfBirth by remember(user) { mutableStateOf(user?.dateOfBirth ?: "") }
    // Number fields are held as text and parsed only on save; a stored weight of 72.5 shows as
    // "72.5".
    var weight by remember(user) { mutableStateOf(user?.weight?.toString() ?: "") }
    var heightCm by remember(user) { mutableStateOf(user?.heightCm?.toString() ?: "") }
    var bodyFat by remember(user) { mutableStateOf(user?.bodyFat?.toString() ?: "") }
    var bikeType by remember(user) { mutableStateOf(user?.bikeType ?: "") }

    // On Save, blank fields become null and number fields are parsed. A weight of "72.5" gives
    // 72.5, "72,5" gives null, and a height of "180.5" gives null because it must be a whole
    // number. The stored language, or "en" when none is set, is sent back unchanged. The button is
    // disabled until a user is loaded and while a save runs.
    Scaffold(
        topBar = {
            GlassTopAppBar(
                title = { Text("Edit profile") },
                navigationIcon = { BackNavigationIcon(onClick = onBack) },
                actions = {
                    TextButton(
                        onClick = {
                            viewModel.updateProfile(
                                firstName.ifBlank { null }, lastName.ifBlank { null }, nationality.ifBlank { null },
                                weight.toDoubleOrNull(), gender.ifBlank { null }, bikeType.ifBlank { null },
                                user?.language ?: "en", heightCm.toIntOrNull(), bodyFat.toDoubleOrNull(),
                                dateOfBirth.ifBlank { null },
                            )
                        },
                        enabled = !isSaving && user != null,
                    ) {
                        if (isSaving) CircularProgressIndicator(modifier = Modifier.size(18.dp)) else Text("Save")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(GlassTokens.spaceMd),
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar uses the stored picture URL and initials, with "?" while no user is
            // loaded.
            UserAvatar(imageUrl = user?.bestProfilePictureUrl, initials = user?.initials ?: "?", size = 88.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) {
                OutlinedButton(onClick = { pickImage.launch("image/*") }) { Text("Change picture") }
                // Remove is offered only when the user has a stored picture.
                if (user?.profilePicture != null) {
                    OutlinedButton(onClick = { viewModel.deleteProfilePicture() }) { Text("Remove picture") }
                }
            }
            // A single error line serves every action on this screen, since they all read the same
            // error state from the view model.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            AuthField(firstName, { firstName = it }, "First name")
            AuthField(lastName, { lastName = it }, "Last name")
            AuthField(nationality, { nationality = it }, "Nationality")
            AuthField(gender, { gender = it }, "Gender")
            // The date is sent as typed; the label only suggests the format.
            AuthField(dateOfBirth, { dateOfBirth = it }, "Date of birth (YYYY-MM-DD)")
            AuthField(weight, { weight = it }, "Weight (kg)")
            AuthField(heightCm, { heightCm = it }, "Height (cm)")
            AuthField(bodyFat, { bodyFat = it }, "Body fat (%)")
            AuthField(bikeType, { bikeType = it }, "Bike type")
            TextButton(onClick = { showPasswordDialog = true }) { Text("Change password") }
        }
    }

    if (showPasswordDialog) {
        // Both password fields are remembered inside this branch, so closing the dialog drops them
        // and the next opening starts empty.
        var current by remember { mutableStateOf("") }
        var new by remember { mutableStateOf("") }
        // Change closes the dialog first, then passes both fields to changePassword exactly as
        // typed, empty ones included.
        GlassDialog(
            onDismissRequest = { showPasswordDialog = false },
            title = { Text("Change password") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)) {
                    AuthField(current, { current = it }, "Current password", isPassword = true)
                    AuthField(new, { new = it }, "New password", isPassword = true)
                }
            },
            confirmButton = {
                TextButton(onClick = { showPasswordDialog = false; viewModel.changePassword(current, new) }) { Text("Change") }
            },
            dismissButton = { TextButton(onClick = { showPasswordDialog = false }) { Text("Cancel") } },
        )
    }
}

