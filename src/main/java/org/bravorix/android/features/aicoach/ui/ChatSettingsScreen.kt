/*
 * Shows the coach settings screen, where the user picks one response style from RESPONSE_STYLES.
 * The selected radio button follows viewModel.responseStyle. Tapping a row or its radio button
 * sends that option's id to setResponseStyle. The back arrow only calls onBack and saves nothing
 * itself.
 */
package org.bravorix.android.features.aicoach.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.ui.glass.GlassTopAppBar

/** The styles the coach can answer in; the id is what the chat request sends. */
val RESPONSE_STYLES = listOf(
    ResponseStyleOption("pogacar_calm_pro", "Calm pro", "Measured answers with the reasoning behind them."),
    ResponseStyleOption("concise", "Concise", "Short answers: the key numbers and what to do next."),
    ResponseStyleOption("motivating", "Motivating", "An encouraging tone that celebrates your progress."),
)

/**
 * The default view model comes from hiltViewModel(), so the style shown is whatever that instance
 * holds. A caller that wants the chat's own state must pass the chat's instance in.
 */
@Composable
fun ChatSettingsScreen(onBack: () -> Unit, viewModel: AiCoachViewModel = hiltViewModel()) {
    // The screen recomposes whenever the view model publishes a new style, so the selection
    // updates once setResponseStyle changes the flow.
    val style by viewModel.responseStyle.collectAsState()
    Column(Modifier.fillMaxSize()) {
        GlassTopAppBar(
            title = { Text("Coach settings") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            },
        )
        Text("Response style", Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall)
        // Options appear in list order, and each one is a full-width row, so the whole row can be
        // tapped, not just the radio button.
        RESPONSE_STYLES.forEach { option ->
            Row(
                Modifier.fillMaxWidth().clickable { viewModel.setResponseStyle(option.id) }.padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selection is a plain string comparison with the option id. If the stored style
                // is an id that is not in RESPONSE_STYLES, no button is selected. The radio button
                // repeats the row's click handler so a tap on either one behaves the same.
                RadioButton(selected = style == option.id, onClick = { viewModel.setResponseStyle(option.id) })
                Column {
                    Text(option.name)
                    Text(option.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
