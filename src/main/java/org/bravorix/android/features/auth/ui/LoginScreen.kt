/*
 * Builds the sign-in form. Username and password live in saveable local state, while the loading
 * flag and the error come from the AuthViewModel. The button checks the fields locally and then
 * calls login. Both text links clear the error before navigating. AuthField is the outlined text
 * field used by this screen, the register screen and the forgot-password screen.
 */
package org.bravorix.android.features.auth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.bravorix.android.ui.glass.GlassTokens

/**
 * Username/password sign-in. A successful login flips [AuthViewModel.isLoggedIn], and the nav graph
 * then moves to the main shell.
 */
@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onNavigateToRegister: () -> Unit,
    onNavigateToForgotPassword: () -> Unit,
) {
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(GlassTokens.spaceLg),
        verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("BravoRix", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Sign in to your account", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Typing in either field clears the view model's error, so a message about the old input
        // disappears as soon as it is edited.
        AuthField(username, { username = it; viewModel.clearError() }, "Username or email")
        AuthField(password, { password = it; viewModel.clearError() }, "Password", isPassword = true)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // Blank fields give a local error and send no request. The username is trimmed, but the
        // password is passed exactly as typed, so leading or trailing spaces stay part of it.
        Button(
            onClick = {
                if (username.isBlank() || password.isBlank()) viewModel.setError("Please enter your username and password")
                else viewModel.login(username.trim(), password)
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While a request runs the button is disabled and shows a spinner instead of its
            // label, which blocks a second submit.
            if (isLoading) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text("Sign in")
        }
        // The error is cleared before navigating so it is not shown on the next screen, which
        // reads the error of the view model it is given.
        TextButton(onClick = { viewModel.clearError(); onNavigateToForgotPassword() }) { Text("Forgot password?") }
        TextButton(onClick = { viewModel.clearError(); onNavigateToRegister() }) { Text("No account? Create one") }
    }
}

/** A single-line text field of the sign-in screens; [isPassword] hides the typed text. */
@Composable
internal fun AuthField(value: String, onValueChange: (String) -> Unit, label: String, isPassword: Boolean = false) {
    // PasswordVisualTransformation only masks what is drawn; value and onValueChange still carry
    // the real text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
