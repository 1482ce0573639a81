/*
 * Collects six fields in saveable local state and reads the loading flag and the error from the
 * AuthViewModel. The button runs local checks in order and calls register only when they all pass.
 * The column scrolls, so every field and the button stay reachable on small screens. Unlike on the
 * login screen, editing a field here does not clear the error, so a message stays until the view
 * model changes it or the user leaves through the back icon.
 */
package org.bravorix.android.features.auth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.bravorix.android.features.profile.ui.BackNavigationIcon
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.glass.GlassTopAppBar

/**
 * Creates an account. A successful registration signs the user in, and the nav graph then moves to
 * the main shell.
 */
@Composable
fun RegisterScreen(
    viewModel: AuthViewModel,
    onNavigateBack: () -> Unit,
) {
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    // rememberSaveable keeps every typed value, both passwords included, across rotation and
    // activity recreation.
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var firstName by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }

    // The back icon clears the error before leaving, so the previous screen does not show a
    // registration message.
    Scaffold(
        topBar = {
            GlassTopAppBar(
                title = { Text("Create account") },
                navigationIcon = { BackNavigationIcon(onClick = { viewModel.clearError(); onNavigateBack() }) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(GlassTokens.spaceLg),
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm),
        ) {
            AuthField(username, { username = it }, "Username")
            AuthField(email, { email = it }, "Email")
            AuthField(firstName, { firstName = it }, "First name")
            AuthField(lastName, { lastName = it }, "Last name")
            AuthField(password, { password = it }, "Password", isPassword = true)
            AuthField(confirm, { confirm = it }, "Confirm password", isPassword = true)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Button(
                onClick = {
                    when {
                        // This check comes first: a blank username or e-mail, or an empty
                        // password, fails it. The password uses isEmpty, not isBlank, so a
                        // password made only of spaces passes.
                        username.isBlank() || email.isBlank() || password.isEmpty() ->
                            viewModel.setError("Username, email and password are required")
                        // The confirmation is compared exactly, untrimmed, to the password. When
                        // both checks pass, every field except the two passwords is trimmed, and
                        // first and last name may be sent as empty strings.
                        password != confirm -> viewModel.setError("Passwords do not match")
                        else -> viewModel.register(username.trim(), email.trim(), password, firstName.trim(), lastName.trim())
                    }
                },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // While loading, the button is disabled and shows a spinner, so a second press
                // cannot start another registration.
                if (isLoading) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("Create account")
            }
        }
    }
}
