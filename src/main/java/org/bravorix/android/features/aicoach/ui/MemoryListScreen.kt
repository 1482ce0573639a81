/*
 * Shows the facts the coach has stored about the user and sends every change back to the view
 * model. Facts load once when the screen enters composition. Each card offers confirm and reject
 * (only for pending facts), correct and delete. Two pieces of local state control the dialogs:
 * editing holds the fact being corrected, and confirmDeleteAll guards the delete-all action. The
 * list itself always comes from viewModel.memoryFacts, so the view model's updated flow is what
 * removes or changes items after an action.
 */
package org.bravorix.android.features.aicoach.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.features.aicoach.data.model.MemoryFact
import org.bravorix.android.ui.components.EmptyStateView
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.glass.GlassTopAppBar

/** What the coach remembers about the user: confirm, correct, reject or delete each fact. */
@Composable
fun MemoryListScreen(onBack: () -> Unit, viewModel: AiCoachViewModel = hiltViewModel()) {
    val facts by viewModel.memoryFacts.collectAsState()
    val isLoading by viewModel.isLoadingFacts.collectAsState()
    // A null value means the correction dialog is closed. Setting a fact here opens the dialog for
    // that fact.
    var editing by remember { mutableStateOf<MemoryFact?>(null) }
    var confirmDeleteAll by remember { mutableStateOf(false) }
    // The Unit key runs the load once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadMemoryFacts() }

    Column(Modifier.fillMaxSize()) {
        GlassTopAppBar(
            title = { Text("Coach memory") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            },
            actions = {
                if (facts.isNotEmpty()) {
                    // The delete-all action appears only while there are facts to delete.
                    IconButton(onClick = { confirmDeleteAll = true }) { Icon(Icons.Filled.DeleteSweep, contentDescription = "Delete all") }
                }
            },
        )
        when {
            // The loading view shows only when there is nothing to display yet. During a reload
            // with facts already present, the list stays visible.
            isLoading && facts.isEmpty() -> LoadingView()
            facts.isEmpty() -> EmptyStateView(title = "Nothing remembered", subtitle = "Facts the coach learns from your chats appear here.")
            else -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys are fact ids. LazyColumn needs them to be unique, and they keep each row
                // tied to its fact as items are removed.
                items(facts, key = { it.id }) { fact ->
                    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(fact.fact, fontWeight = if (fact.isImportant) FontWeight.SemiBold else FontWeight.Normal)
                            // Builds a summary line from the parts that are present, joined with "
                            // · ". The status part prefers "awaiting your review", then
                            // "confirmed", then the raw status. The confidence part is truncated,
                            // so 0.87 gives "87% sure" and 0.999 gives "99% sure". For example, a
                            // confirmed training fact might read "training · confirmed · 87%
                            // sure".
                            Text(
                                listOfNotNull(
                                    fact.category,
                                    if (fact.isPending) "awaiting your review" else if (fact.isConfirmed) "confirmed" else fact.status,
                                    fact.confidence?.let { "${(it * 100).toInt()}% sure" },
                                    "health".takeIf { fact.isHealth },
                                ).joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Row {
                                // Confirm and reject appear only while a fact is pending. Correct
                                // and delete appear on every fact.
                                if (fact.isPending) {
                                    TextButton(onClick = { viewModel.confirmFact(fact.id) }) { Text("Confirm") }
                                    TextButton(onClick = { viewModel.rejectFact(fact.id) }) { Text("Reject") }
                                }
                                TextButton(onClick = { editing = fact }) { Text("Correct") }
                                TextButton(onClick = { viewModel.deleteFact(fact.id) }) { Text("Delete") }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog exists only while editing is non-null. Closing it removes this block, which
    // discards the remembered text, so reopening a fact starts again from its stored value. Keying
    // on fact.id also resets the text when a different fact is opened. Save is disabled for blank
    // input, sends the trimmed text and closes the dialog without waiting for a result.
    editing?.let { fact ->
        var text by remember(fact.id) { mutableStateOf(fact.fact) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("Correct fact") },
            text = { OutlinedTextField(value = text, onValueChange = { text = it }) },
            confirmButton = {
                TextButton(onClick = { viewModel.correctFact(fact.id, text.trim()); editing = null }, enabled = text.isNotBlank()) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } },
        )
    }
    // Deleting all facts always takes a second confirmation. The dialog closes right after the
    // request is sent.
    if (confirmDeleteAll) {
        AlertDialog(
            onDismissRequest = { confirmDeleteAll = false },
            title = { Text("Delete all facts?") },
            text = { Text("The coach forgets everything it has learned about you.") },
            confirmButton = { TextButton(onClick = { viewModel.deleteAllFacts(); confirmDeleteAll = false }) { Text("Delete all") } },
            dismissButton = { TextButton(onClick = { confirmDeleteAll = false }) { Text("Cancel") } },
        )
    }
}
