/*
 * Shows one row that reports how many default voice clubs are chosen. Tapping the row sets the
 * shared dialog flag to true, and this class never resets it.
 */
package org.bravorix.android.features.profile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class SettingsVoiceClubsRow(
    private val defaultVoiceClubIds: State<List<Int>>,
    private val showDefaultVoiceClubsDialog: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        SettingsRow(
            Icons.Filled.Mic,
            "Default Voice Clubs",
            subtitle =
                if (defaultVoiceClubIds.value.isEmpty()) "No clubs selected"
                else "${defaultVoiceClubIds.value.size} club(s) selected",
            onClick = remember {
                { showDefaultVoiceClubsDialog.value = true }
            },
        )
    }
}
