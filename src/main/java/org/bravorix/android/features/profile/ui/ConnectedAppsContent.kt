/*
 * Renders a Health Connect card for a profile screen from a HealthConnectUiState read through a
 * State, and sends user actions back to HealthConnectViewModel. The header shows either a
 * Disconnect button or a Connect button, depending on hasPermissions. Connect either launches the
 * permission request with the model's permission strings or hands off to the model when Health
 * Connect is not installed. With permissions held, the card shows a spinner or the latest stats
 * and recovery score, then the last sync time and a sync button whose label comes from
 * SyncButtonContent. All values are read from state.value during composition, so the card
 * recomposes when that state changes.
 */
package org.bravorix.android.features.profile.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.bravorix.android.core.health.RecoveryStatus
import org.bravorix.android.ui.theme.Accent
import org.bravorix.android.ui.theme.Error
import org.bravorix.android.ui.theme.Success
import org.bravorix.android.ui.theme.Warning

/**
 * The caller owns the launcher, so registering it and handling the granted permission set happen
 * outside this function; this function only starts the request.
 */
@Composable
internal fun ConnectedAppsContent(
    scheme: ColorScheme,
    model: HealthConnectViewModel,
    state: State<HealthConnectUiState>,
    launcher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // --- Card header ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.FavoriteBorder,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = scheme.primary,
                )
                Spacer(Modifier.width(12.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Health Connect",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = if (state.value.hasPermissions) "Connected" else "Not connected",
                        color = if (state.value.hasPermissions) Success
                                else scheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // hasPermissions alone picks both the status text above and which button appears here,
            // so the two always agree.
            if (state.value.hasPermissions) {
                OutlinedButton(
                    onClick = { model.disconnect() },
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Error,
                    ),
                ) { Text("Disconnect") }
            } else {
                Button(
                    onClick = {
                        if (state.value.isInstalled) {
                            // Only reached when isInstalled is true; the set of permission strings
                            // from the model is the launcher's input, and its Set<String> result
                            // goes to whatever callback the caller registered.
                            launcher.launch(model.getPermissionStrings())
                        } else {
                            // When Health Connect is not installed, no permission request is made
                            // here and the model decides what follows.
                            model.onConnectClicked()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Accent,
                    ),
                ) { Text("Connect") }
            }
        }

        // --- Connected content ---
        if (state.value.hasPermissions) {
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = scheme.outlineVariant)
            Spacer(Modifier.height(12.dp))

            // isLoading wins over healthData: while loading, the stats stay hidden even if older
            // data exists. When neither is set, nothing appears between the two dividers.
            if (state.value.isLoading) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp,
                    )
                }
            } else if (state.value.healthData != null) {
                // 3-column stats
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The non-null check in the else-if above is what lets this !! hold.
                    val data = state.value.healthData!!
                    // toInt() turns the value into a whole number before it is printed; a null
                    // value prints "--", giving "RHR: -- bpm".
                    Text(
                        text = "RHR: ${data.restingHeartRate?.toInt()?.toString() ?: "--"} bpm",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        text = "HRV: ${data.heartRateVariability?.toInt()?.toString() ?: "--"} ms",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // "%.1f" keeps one decimal and uses the default locale, so 7.46 prints as
                    // "7.5", possibly with a comma as the separator; null prints "Sleep: --h".
                    Text(
                        text = "Sleep: ${data.sleepHours?.let { "%.1f".format(it) } ?: "--"}h",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Recovery score
                val recovery = state.value.recoveryScore
                // The recovery line sits inside the healthData branch, so a recovery score is
                // never shown without health data.
                if (recovery != null) {
                    Spacer(Modifier.height(8.dp))
                    // Because this when is used as a value and has no else branch, adding a
                    // RecoveryStatus constant stops compilation until it gets a colour here.
                    val recoveryColor = when (recovery.status) {
                        RecoveryStatus.OPTIMAL,
                        RecoveryStatus.GOOD -> Success
                        RecoveryStatus.MODERATE -> Warning
                        RecoveryStatus.POOR -> Error
                    }
                    // For example, score 72 with status MODERATE reads "Recovery: 72/100 - "
                    // followed by that status's label, in the Warning colour.
                    Text(
                        text = "Recovery: ${recovery.score}/100 - ${recovery.status.label}",
                        color = recoveryColor,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            // This second divider appears whenever permissions are held, even when the area above
            // it is empty.
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = scheme.outlineVariant)
            Spacer(Modifier.height(12.dp))

            // --- Sync status & button ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column the width left over after the button, so the
                // button keeps its natural size.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    val lastSync = state.value.lastSyncTime
                    if (lastSync != null) {
                        // lastSync is treated as epoch milliseconds, because it is also passed to
                        // Date(lastSync). The age is computed only during composition, so the text
                        // refreshes on recomposition, not on a timer.
                        val diff = System.currentTimeMillis() - lastSync
                        // Worked cases: a diff of 150_000 ms gives "2m ago" and 7_500_000 ms gives
                        // "2h ago", because integer division truncates. Ages of 24 hours or more
                        // show an absolute date such as month, day and time. A negative diff, from
                        // a sync time later than the device clock, falls into "just now".
                        val syncText = when {
                            diff < 60_000 -> "just now"
                            diff < 3_600_000 -> "${diff / 60_000}m ago"
                            diff < 86_400_000 -> "${diff / 3_600_000}h ago"
                            else -> SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(lastSync))
                        }
                        Text(
                            text = "Last sync: $syncText",
                            color = scheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        Text(
                            text = "Not synced yet",
                            color = scheme.outline,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Only a fixed "Sync failed" line is shown; the error's contents are not
                    // displayed. It appears below the last-sync line rather than replacing it.
                    if (state.value.syncError != null) {
                        Text(
                            text = "Sync failed",
                            color = Error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // The button is disabled while isSyncing, so this button cannot start a second
                // syncToBackend while one is running.
                Button(
                    onClick = { model.syncToBackend() },
                    enabled = !state.value.isSyncing,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Accent,
                    ),
                ) {
                    // SyncButtonContent reads the same isSyncing flag, so the disabled button and
                    // its spinner appear together.
                    SyncButtonContent(state = state)
                }
            }
        }
    }
}

/** The sync button's label: a small spinner while a sync runs, otherwise "Sync now". */
@Composable
internal fun SyncButtonContent(state: State<HealthConnectUiState>) {
    if (state.value.isSyncing) {
        // At 18dp, this spinner is smaller than the 24dp loading spinner in the card body, so it
        // fits inside the button's label area.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text("Sync now")
    }
}
