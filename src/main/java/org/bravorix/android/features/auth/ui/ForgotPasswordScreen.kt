/*
 * Reads the loading flag, the error and the Google-account flag from the AuthViewModel, and keeps
 * the typed e-mail and a sent flag in saveable local state. Pressing the button checks the field
 * and then asks the view model to send the reset mail. A flag passed to the callback decides
 * whether the screen reports a sent link. The status line below the field shows at most one
 * message.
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
 * Asks for a password-reset e-mail. An account that signs in with Google has no password, and the
 * screen says so instead of reporting a sent e-mail.
 */
@Composable
fun ForgotPasswordScreen(
    viewModel: AuthViewModel,
    onNavigateBack: () -> Unit,
) {
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val isGoogleAccount by viewModel.isGoogleAccount.collectAsState()
    // rememberSaveable keeps the typed address and the sent flag across rotation and activity
    // recreation.
    var email by rememberSaveable { mutableStateOf("") }
    var sent by rememberSaveable { mutableStateOf(false) }

    Scaffold(
        topBar = {
            GlassTopAppBar(
                title = { Text("Forgot password") },
                navigationIcon = { BackNavigationIcon(onClick = { viewModel.clearError(); onNavigateBack() }) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(GlassTokens.spaceLg),
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm),
        ) {
            Text("Enter the e-mail address of your account and we will send you a reset link.")
            // Editing the address sets sent back to false, so the confirmation never refers to an
            // address other than the one shown.
            AuthField(email, { email = it; sent = false }, "Email")
            // Only the first matching case shows: an error wins over the Google-account note,
            // which wins over the sent confirmation.
            when {
                error != null -> Text(error!!, color = MaterialTheme.colorScheme.error)
                isGoogleAccount -> Text("This account signs in with Google, so it has no password to reset.")
                sent -> Text("If an account exists for this e-mail, a reset link has been sent.")
            }
            // A blank field sets a local error and sends no request; otherwise the trimmed address
            // is sent. The callback sets sent only when its flag says the account is not a Google
            // one, so for a Google account the confirmation stays hidden.
            Button(
                onClick = {
                    if (email.isBlank()) viewModel.setError("Please enter your e-mail address")
                    else viewModel.forgotPassword(email.trim()) { isGoogle -> sent = !isGoogle }
                },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // While a request runs the button is disabled and shows a small spinner in place
                // of its label.
                if (isLoading) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("Send reset link")
            }
        }
    }
}
