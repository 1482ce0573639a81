/*
 * Renders a settings screen with one card each for Strava, Google and Health Connect, showing for
 * each whether it is linked and offering a button to link it or, for Strava, to unlink it. Link
 * state comes from ProfileViewModel.user for Strava and Google and from
 * HealthConnectViewModel.uiState for Health Connect, so the buttons change only after those flows
 * emit again. Google linking runs an activity-result round trip that hands the ID token to
 * AuthViewModel and then reloads the profile. Strava linking leaves the app for a Custom Tab. The
 * confirmation, install and permission-denied dialogs are drawn after the Scaffold and shown by a
 * local flag or by flags in the Health Connect state.
 */
package org.bravorix.android.features.profile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.health.connect.client.PermissionController
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import org.bravorix.android.core.network.ApiConfig
import org.bravorix.android.features.auth.ui.AuthViewModel
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassDialog
import org.bravorix.android.ui.glass.GlassTokens

/**
 * Composable function to display the Connected Apps screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectedAppsScreen(
    onBack: () -> Unit,
    authViewModel: AuthViewModel,
    viewModel: ProfileViewModel = hiltViewModel(),
    healthConnectViewModel: HealthConnectViewModel = hiltViewModel()
) {
    // The profile may still be null while it loads; every check below compares with true, so a
    // null user shows the not-linked text and buttons.
    val user by viewModel.user.collectAsState()
    // hcUiState is kept as the State object and unwrapped separately on the next line, because
    // ConnectedAppsContent receives the State itself rather than the snapshot value hcState.
    val hcUiState = healthConnectViewModel.uiState.collectAsState()
    val hcState by hcUiState
    val scheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    // Held with plain remember, so an open Strava confirmation dialog closes on a configuration
    // change that recreates the composition.
    var showDisconnectStravaDialog by remember { mutableStateOf(false) }

    // The contract is rebuilt on each recomposition, but rememberLauncherForActivityResult keeps
    // one registration and uses the latest contract and callback. The result is the set of granted
    // permission strings, which the view model gets unfiltered.
    val permissionContract = PermissionController.createRequestPermissionResultContract()
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = permissionContract
    ) { granted ->
        healthConnectViewModel.onPermissionResult(granted)
    }

    // Google Sign-In launcher for linking account
    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // This returns a Task for the sign-in result; getResult throws ApiException when
            // sign-in failed, so both a missing account and an error land in the catch below.
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                val account = task.getResult(ApiException::class.java)
                // Nothing happens when the account carries no ID token: no link call and no
                // profile reload. The reload matters because the Google row's state comes from
                // user.googleConnected, not from this callback.
                account.idToken?.let { token ->
                    authViewModel.handleGoogleSignIn(token)
                    // Refresh user profile to show Google as linked
                    viewModel.loadProfile()
                }
            } catch (e: ApiException) {
                // Link failed
            }
        }
    }
    // The reload above can finish before the link call, which runs in AuthViewModel's scope; once the
    // link's answer names the account as linked, the profile is loaded again.
    val linkedUser by authViewModel.currentUser.collectAsState()
    // Keyed on the flag, the effect restarts only when googleConnected changes. A change from null
    // or false to true reloads the profile once, and a repeated true does not. It also runs on
    // first composition, so entering the screen with an already linked currentUser triggers one
    // extra load.
    LaunchedEffect(linkedUser?.googleConnected) { if (linkedUser?.googleConnected == true) viewModel.loadProfile() }

    // Content is padded by the Scaffold insets first and by GlassTokens.spaceMd second, so it
    // clears the top bar and still keeps the card margin.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Connected Apps") }, navigationIcon = { BackNavigationIcon(onClick = onBack) }) }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(GlassTokens.spaceMd),
            verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceMd),
            horizontalAlignment = Alignment.Start
        ) {
            // Each provider section is a title Text followed by a GlassCard whose Row holds logo,
            // description and action button. The weighted description column takes the width the
            // other items leave.
            Text("Strava", style = MaterialTheme.typography.titleSmall, color = scheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
            
            GlassCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = org.bravorix.android.R.drawable.ic_strava_logo),
                        contentDescription = "Strava Logo",
                        modifier = Modifier.size(40.dp),
                        contentScale = ContentScale.Fit
                    )

                    Spacer(Modifier.width(16.dp))

                    Column(modifier = Modifier.weight(1f)) {
                        // Computed again below for the button from the same user value in the same
                        // composition, so the text and the button always agree.
                        val isStravaConnected = user?.stravaConnected == true
                        val stravaDescription = if (isStravaConnected) {
                            "Connect your Strava to import activities.\nYour Activities and Profile are hydrated from Strava. Mutations are not currently possible"
                                } else {
                            "Strava Link not active. Connect to unlock Strava features"
                        }

                        Text(
                            text = stravaDescription,
                            style = MaterialTheme.typography.bodySmall,
                            color = scheme.onSurfaceVariant,
                            fontWeight = if (isStravaConnected) FontWeight.Normal else FontWeight.SemiBold
                        )
                    }

                    Spacer(Modifier.width(8.dp))

                    // Connected Strava turns the button into an error-coloured Disconnect that
                    // asks first, and the not-connected state opens the web link flow.
                    val isStravaConnected = user?.stravaConnected == true
                    val buttonText = if (isStravaConnected) "Disconnect" else "Connect"
                    val buttonColor = if (isStravaConnected) scheme.error else scheme.primary

                    Button(
                        onClick = {
                            if (isStravaConnected) {
                                // Unlinking is not done here; it waits for the confirm button of
                                // the dialog drawn after the Scaffold.
                                showDisconnectStravaDialog = true
                            } else {
                                // ApiConfig.baseUrl is joined with no separator, so it must end in
                                // a slash for the path to resolve to auth/strava. Nothing on this
                                // screen reloads the profile when the tab closes, so the button
                                // turns into Disconnect only after viewModel.user next emits.
                                CustomTabsIntent.Builder().build().launchUrl(context, "${ApiConfig.baseUrl}auth/strava?mobile=true".toUri())
                            }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = buttonColor,
                            contentColor = scheme.onPrimary
                        )
                    ) {
                        Text(buttonText, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            Text("Google",  style = MaterialTheme.typography.titleSmall, color = scheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
            
            GlassCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // "G" icon
                    Image(
                        painter = painterResource(id = org.bravorix.android.R.drawable.ic_google_logo),
                        contentDescription = "Google Logo",
                        modifier = Modifier.size(32.dp),
                        contentScale = ContentScale.Fit
                    )

                    Spacer(Modifier.width(16.dp))

                    Column(modifier = Modifier.weight(1f)) {
                        // A null user or flag reads as not linked.
                        val isGoogleConnected = user?.googleConnected == true
                        // Only the description changes here; the button below is disabled once
                        // linked, so there is no unlink path for Google on this screen.
                        val googleDescription = if (isGoogleConnected) {
                             "Account linked successfully."
                        } else {
                            "Link account to enable secure login."
                        }
                        
                        Text(
                            text = googleDescription,
                            style = MaterialTheme.typography.bodySmall,
                            color = scheme.onSurfaceVariant
                        )
                    }

                    Spacer(Modifier.width(8.dp))

                    val isGoogleConnected = user?.googleConnected == true
                    val buttonText = if (isGoogleConnected) "Connected" else "Connect"
                    val buttonColor = if (isGoogleConnected) scheme.surfaceContainerHighest else scheme.primary
                    val contentColor = if (isGoogleConnected) scheme.onSurfaceVariant else scheme.onPrimary

                    // The button is enabled only while not linked, so a click always takes the
                    // linking branch. The inner check repeats that guard.
                    Button(
                        onClick = {
                            if (!isGoogleConnected) {
                                // The sign-in options are built from the helper's web client id.
                                // The callback at the top expects the returned account to carry an
                                // ID token and does nothing when it is absent.
                                val gso = tn.amin.gpstracker.core.google.GoogleSignInHelper.webClientId?.let {
                                    tn.amin.gpstracker.core.google.GoogleSignInHelper.getSignInOptions(
                                        context, it
                                    )
                                }
                                val client = GoogleSignIn.getClient(context, gso!!)
                                // The result comes back to googleSignInLauncher's callback, which
                                // links the account through AuthViewModel and reloads the profile.
                                googleSignInLauncher.launch(client.signInIntent)
                            }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = buttonColor,
                            contentColor = contentColor
                        ),
                        enabled = !isGoogleConnected
                    ) {
                        Text(buttonText, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // When Health Connect is reported unavailable, the whole Health section, including its
            // title, is left out rather than shown disabled.
            if (hcState.isAvailable) {
                Text("Health",  style = MaterialTheme.typography.titleSmall, color = scheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
                GlassCard {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Health Connect Logo
                        Image(
                            painter = painterResource(id = org.bravorix.android.R.drawable.ic_health_connect_logo),
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            contentScale = ContentScale.Fit
                        )

                        Spacer(Modifier.width(16.dp))

                        Column(modifier = Modifier.weight(1f)) {
                            // The row counts as connected only when hasPermissions is true; being
                            // available alone still shows the Connect prompt.
                            val isHcConnected = hcState.hasPermissions
                            val hcDescription = if (isHcConnected) {
                                "Health Connect active. Sleep and recovery data is synced automatically."
                            } else {
                                "Connect to sync sleep stages, HRV, and recovery metrics."
                            }
                            Text(
                                text = hcDescription,
                                style = MaterialTheme.typography.bodySmall,
                                color = scheme.onSurfaceVariant
                            )
                        }

                        Spacer(Modifier.width(8.dp))

                        val isHcConnected = hcState.hasPermissions
                        val buttonText = if (isHcConnected) "Connected" else "Connect"

                        Button(
                            onClick = {
                                if (!isHcConnected) {
                                    // The launcher is handed to the view model, which decides what
                                    // happens next. The install and denied dialogs at the end
                                    // follow flags in its uiState, not anything set here.
                                    healthConnectViewModel.onConnectClicked(permissionLauncher)
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isHcConnected) scheme.surfaceContainerHighest else scheme.primary,
                                contentColor = if (isHcConnected) scheme.onSurfaceVariant else scheme.onPrimary
                            ),
                            enabled = !isHcConnected
                        ) {
                            Text(buttonText, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // Data, sync to the backend and disconnect, once the permissions are held.
                if (hcState.hasPermissions) {
                    // The State object is passed instead of hcState, so this content reads the
                    // current Health Connect state on its own.
                    GlassCard { ConnectedAppsContent(scheme, healthConnectViewModel, hcUiState, permissionLauncher) }
                }
            }

            // Extra 16dp on top of the column's spacedBy gap, setting the footer note apart from
            // the cards.
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Connected apps allow Summit Rides to sync your training data, health metrics, and provide personalized coaching.",
                style = MaterialTheme.typography.bodySmall,
                color = scheme.outline
            )
        }
    }

    // Confirm closes the dialog before calling disconnectStrava, so the dialog does not stay up
    // while the request runs. The Strava row switches back to Connect only once user reports
    // stravaConnected as false.
    if (showDisconnectStravaDialog) {
        GlassDialog(
            onDismissRequest = { showDisconnectStravaDialog = false },
            title = { Text("Disconnect Strava?") },
            text = { Text("Your activities are Hydrated from Strava.\nThey will remain in your profile, but you won't be able to link your Strava") },
            confirmButton = {
                TextButton(onClick = {
                    showDisconnectStravaDialog = false
                    viewModel.disconnectStrava()
                }) { Text("Disconnect", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showDisconnectStravaDialog = false }) { Text("Cancel") }
            }
        )
    }

    // Health Connect dialogs
    if (hcState.showInstallDialog) {
        // Shown while showInstallDialog is set, which only the view model controls. Both buttons
        // and an outside dismissal clear the flag through dismissInstallDialog.
        GlassDialog(
            onDismissRequest = { healthConnectViewModel.dismissInstallDialog() },
            title = { Text("Health Connect Required") },
            text = { Text("Install Health Connect to sync sleep and recovery metrics.") },
            confirmButton = {
                TextButton(onClick = {
                    healthConnectViewModel.dismissInstallDialog()
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata"))
                    context.startActivity(intent)
                }) { Text("Install") }
            },
            dismissButton = {
                TextButton(onClick = { healthConnectViewModel.dismissInstallDialog() }) { Text("Cancel") }
            }
        )
    }

    // Retrying clears the flag and launches the same permission request with the view model's
    // permission strings. Its result goes through the same onPermissionResult callback as the
    // first request.
    if (hcState.showDeniedDialog) {
        GlassDialog(
            onDismissRequest = { healthConnectViewModel.dismissDeniedDialog() },
            title = { Text("Health Permission Required") },
            text = { Text("Sie müssen im Health Connect-Dialog alle Berechtigungen erteilen.") },
            confirmButton = {
                TextButton(onClick = {
                    healthConnectViewModel.dismissDeniedDialog()
                    permissionLauncher.launch(healthConnectViewModel.getPermissionStrings())
                }) { Text("Erneut anfordern") }
            },
            dismissButton = {
                TextButton(onClick = { healthConnectViewModel.dismissDeniedDialog() }) { Text("Abbrechen") }
            }
        )
    }
}
