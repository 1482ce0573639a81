/*
 * Shows an editable athlete profile and its FTP history, both loaded from AthleteViewModel when
 * the screen opens. Each profile field is copied into local Compose state as a string or boolean.
 * Save parses that state back onto a copy of the loaded profile and hands it to the view model. A
 * true saveSuccess flag then resets itself and navigates back. FTP entries are listed below the
 * metrics, added through a dialog, and deleted by their date string.
 */
package org.bravorix.android.features.profile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.bravorix.android.features.athlete.data.FtpEntry
import org.bravorix.android.features.athlete.ui.AthleteViewModel
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.theme.accent

/**
 * Choices are stored and saved as the displayed string itself. A stored value outside this list
 * still shows, because the field displays the raw string.
 */
private val fitnessLevelOptions = listOf("Beginner", "Intermediate", "Advanced", "Elite")

private val trainingTimeOptions = listOf("Morning", "Afternoon", "Evening", "Flexible")

private val indoorOutdoorOptions = listOf("Indoor", "Outdoor", "Both")

/**
 * Collects view model state, holds the edited values locally, and writes them back only when Save
 * is pressed. Navigating back without saving drops the edits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AthleteProfileScreen(
    onBack: () -> Unit,
    viewModel: AthleteViewModel = hiltViewModel(),
) {
    // Each collected flow recomposes the screen whenever the view model emits a new value.
    val athleteProfile by viewModel.athleteProfile.collectAsState()
    val isSaving by viewModel.isSaving.collectAsState()
    val saveSuccess by viewModel.saveSuccess.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val ftpHistory by viewModel.ftpHistory.collectAsState()
    val ftpLoading by viewModel.ftpLoading.collectAsState()

    // Plain remember state, so the dialog's open flag lives only as long as this composition.
    var showAddFtpDialog by remember { mutableStateOf(false) }

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    // The profile load is requested first, then the FTP history load.
    LaunchedEffect(Unit) {
        viewModel.loadAthleteProfile()
        viewModel.loadFtpHistory()
    }

    // Keyed on saveSuccess, so it reruns each time the flag changes. The flag is cleared before
    // navigating, so a leftover true cannot immediately close the screen again if the same view
    // model is observed later.
    LaunchedEffect(saveSuccess) {
        if (saveSuccess) {
            viewModel.clearSaveSuccess()
            onBack()
        }
    }

    // Keying remember on athleteProfile rebuilds every field whenever a new profile object
    // arrives, which replaces unsaved edits with the profile's values. Nullable numbers become
    // text: 250 becomes "250", and null becomes "".
    var estimatedFtp by remember(athleteProfile) { mutableStateOf(athleteProfile?.estimatedFtp?.toString() ?: "") }
    var restingHr by remember(athleteProfile) { mutableStateOf(athleteProfile?.restingHeartRate?.toString() ?: "") }
    var maxHr by remember(athleteProfile) { mutableStateOf(athleteProfile?.maxHeartRate?.toString() ?: "") }
    var fitnessLevel by remember(athleteProfile) { mutableStateOf(athleteProfile?.fitnessLevel ?: "") }
    var yearsCycling by remember(athleteProfile) { mutableStateOf(athleteProfile?.yearsCycling?.toString() ?: "") }
    var weeklyHours by remember(athleteProfile) { mutableStateOf(athleteProfile?.weeklyHoursAvailable?.toString() ?: "") }
    var preferredTime by remember(athleteProfile) { mutableStateOf(athleteProfile?.preferredTrainingTime ?: "") }
    var indoorOutdoor by remember(athleteProfile) { mutableStateOf(athleteProfile?.indoorOutdoorPreference ?: "") }
    // The equipment switches default to off while the profile is null, before the load finishes.
    var hrMonitor by remember(athleteProfile) { mutableStateOf(athleteProfile?.heartRateMonitor ?: false) }
    var powerMeter by remember(athleteProfile) { mutableStateOf(athleteProfile?.powerMeter ?: false) }
    var smartTrainer by remember(athleteProfile) { mutableStateOf(athleteProfile?.smartTrainer ?: false) }
    var coachNotes by remember(athleteProfile) { mutableStateOf(athleteProfile?.coachNotes ?: "") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            athleteProfile?.let { profile ->
                                viewModel.saveAthleteProfile(
                                    profile.copy(
                                        estimatedFtp = estimatedFtp.toIntOrNull(),
                                        restingHeartRate = restingHr.toIntOrNull(),
                                        maxHeartRate = maxHr.toIntOrNull(),
                                        fitnessLevel = fitnessLevel.ifBlank { null },
                                        yearsCycling = yearsCycling.toIntOrNull(),
                                        weeklyHoursAvailable = weeklyHours.toDoubleOrNull(),
                                        preferredTrainingTime = preferredTime.ifBlank { null },
                                        indoorOutdoorPreference = indoorOutdoor.ifBlank { null },
                                        heartRateMonitor = hrMonitor,
                                        powerMeter = powerMeter,
                                        smartTrainer = smartTrainer,
                                        coachNotes = coachNotes.ifBlank { null },
                                    )
                                )
                            }
                        },
                        enabled = !isSaving,
                    ) {
                        // The spinner replaces the label for as long as the save is in progress.
                        if (isSaving) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp))
                        } else {
                            Text("Save")
                        }
                    }
                },
            )
        },
    ) { padding ->
        if (isLoading) {
            // While loading, only the loading view is drawn, and return@Scaffold skips the form.
            // The Scaffold padding keeps the loading view below the top bar.
            LoadingView(modifier = Modifier.padding(padding))
            return@Scaffold
        }

        // Modifier order matters here: the Scaffold inset is applied outside the scroll container.
        // The 16.dp padding is applied inside it, so that inner padding scrolls along with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Performance Metrics", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // Input is not filtered, so any text can be typed. Non-numeric text is saved as null
            // when Save parses it.
            OutlinedTextField(value = estimatedFtp, onValueChange = { estimatedFtp = it }, label = {}, suffix = {}, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                // weight(1f) on both fields splits the row evenly between resting and max heart
                // rate.
                OutlinedTextField(value = restingHr, onValueChange = { restingHr = it }, label = {}, suffix = {}, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedTextField(value = maxHr, onValueChange = { maxHr = it }, label = {}, suffix = {}, singleLine = true, modifier = Modifier.weight(1f))
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("FTP History", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                // Only sets the flag. The dialog itself is drawn after the Scaffold, over the
                // whole screen.
                IconButton(onClick = { showAddFtpDialog = true }) {
                    Icon(Icons.Filled.Add, contentDescription = "Add FTP", tint = accent)
                }
            }

            // The spinner takes precedence over the list. The empty message appears only once
            // loading has finished with no entries.
            if (ftpLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp).align(Alignment.CenterHorizontally))
            } else if (ftpHistory.isEmpty()) {
                Text("No FTP entries yet", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            } else {
                // Deletion passes only entry.date, so the view model identifies an entry by its
                // date string.
                ftpHistory.forEach { entry ->
                    FtpEntryRow(entry = entry, onDelete = { viewModel.deleteFtpEntry(entry.date) })
                }
            }

            Text("Training Profile", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)

            // The menu's open state is remembered inside the Column and starts collapsed.
            var fitnessExpanded by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(
                expanded = fitnessExpanded,
                onExpandedChange = { fitnessExpanded = it },
            ) {
                // readOnly with a no-op onValueChange means the value changes only through the
                // menu items. menuAnchor ties this field to the menu's position and lets a tap
                // toggle the menu.
                OutlinedTextField(
                    value = fitnessLevel,
                    onValueChange = {},
                    readOnly = true,
                    label = {},
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                )
                // The menu comes from the ExposedDropdownMenuBox scope, and a tap outside it
                // collapses it.
                ExposedDropdownMenu(
                    expanded = fitnessExpanded,
                    onDismissRequest = { fitnessExpanded = false },
                ) {
                    // Picking an option sets the value and closes the menu. The menu offers no way
                    // to return the field to blank.
                    fitnessLevelOptions.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option) },
                            onClick = {
                                fitnessLevel = option
                                fitnessExpanded = false
                            },
                        )
                    }
                }
            }

            // Parsed as an integer on Save, so "3.5" saves as null.
            OutlinedTextField(value = yearsCycling, onValueChange = { yearsCycling = it }, label = {}, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = weeklyHours, onValueChange = { weeklyHours = it }, label = {}, suffix = {}, singleLine = true, modifier = Modifier.fillMaxWidth())

            // Same read-only dropdown pattern as fitness level, with its own expanded flag.
            var timeExpanded by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(
                expanded = timeExpanded,
                onExpandedChange = { timeExpanded = it },
            ) {
                OutlinedTextField(
                    value = preferredTime,
                    onValueChange = {},
                    readOnly = true,
                    label = {},
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                )
                ExposedDropdownMenu(
                    expanded = timeExpanded,
                    onDismissRequest = { timeExpanded = false },
                ) {
                    trainingTimeOptions.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option) },
                            onClick = {
                                preferredTime = option
                                timeExpanded = false
                            },
                        )
                    }
                }
            }

            // Same read-only dropdown pattern again, with its own expanded flag.
            var ioExpanded by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(
                expanded = ioExpanded,
                onExpandedChange = { ioExpanded = it },
            ) {
                OutlinedTextField(
                    value = indoorOutdoor,
                    onValueChange = {},
                    readOnly = true,
                    label = {},
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                )
                ExposedDropdownMenu(
                    expanded = ioExpanded,
                    onDismissRequest = { ioExpanded = false },
                ) {
                    indoorOutdoorOptions.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option) },
                            onClick = {
                                indoorOutdoor = option
                                ioExpanded = false
                            },
                        )
                    }
                }
            }

            // Each switch writes only local state. Changes reach the view model only when Save is
            // pressed.
            Text("Equipment", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Heart Rate Monitor", style = MaterialTheme.typography.bodyMedium)
                Switch(checked = hrMonitor, onCheckedChange = { hrMonitor = it }, colors = SwitchDefaults.colors(checkedTrackColor = accent))
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Power Meter", style = MaterialTheme.typography.bodyMedium)
                Switch(checked = powerMeter, onCheckedChange = { powerMeter = it }, colors = SwitchDefaults.colors(checkedTrackColor = accent))
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Smart Trainer", style = MaterialTheme.typography.bodyMedium)
                Switch(checked = smartTrainer, onCheckedChange = { smartTrainer = it }, colors = SwitchDefaults.colors(checkedTrackColor = accent))
            }

            Text("Coach Notes", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // The field shows between three and six lines. Notes that are empty or whitespace-only
            // are saved as null.
            OutlinedTextField(
                value = coachNotes,
                onValueChange = { coachNotes = it },
                label = {},
                placeholder = {},
                minLines = 3,
                maxLines = 6,
                modifier = Modifier.fillMaxWidth(),
            )

            // Leaves blank space below the last field at the end of the scroll.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }

    // Confirm asks the view model to add the entry and then hides the dialog. Cancel or dismissing
    // hides it without adding anything. Hiding removes the dialog from composition, so its fields
    // start fresh the next time it opens.
    if (showAddFtpDialog) {
        AddFtpEntryDialog(
            onDismiss = { showAddFtpDialog = false },
            onConfirm = { dateStr, ftpValue ->
                viewModel.addFtpEntry(dateStr, ftpValue)
                showAddFtpDialog = false
            },
        )
    }
}

/**
 * Shows the date string unchanged and the FTP value with a unit, so 250 becomes "250 W". A divider
 * follows every row, including the last one.
 */
@Composable
private fun FtpEntryRow(entry: FtpEntry, onDelete: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(entry.date, style = MaterialTheme.typography.bodyMedium)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${entry.ftp} W", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete", modifier = Modifier.size(18.dp), tint = cs.error)
            }
        }
    }
    HorizontalDivider(color = cs.outlineVariant)
}

/**
 * Collects a date string and a positive FTP value. onConfirm is called only when Add is enabled
 * and the values still parse at the moment of the press.
 */
@Composable
private fun AddFtpEntryDialog(
    onDismiss: () -> Unit,
    onConfirm: (String, Int) -> Unit,
) {
    // LocalDate.now() runs on every recomposition, but the remembered initial value below keeps
    // only the first result.
    val today = LocalDate.now()
    // Prefilled with today's date in ISO form, year-month-day separated by dashes, which is the
    // shape the Add check expects.
    var dateStr by remember { mutableStateOf(today.format(DateTimeFormatter.ISO_LOCAL_DATE)) }
    // The FTP field starts empty, so Add is disabled until digits are entered.
    var ftpStr by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {},
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The date is free text, and Add stays disabled unless it matches four digits,
                // dash, two digits, dash, two digits.
                OutlinedTextField(
                    value = dateStr,
                    onValueChange = { dateStr = it },
                    label = {},
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Non-digit characters are dropped as they are typed, so "2a5" becomes "25". A
                // digit string too long for Int makes toIntOrNull return null, which disables Add.
                // For example, "99999999999" overflows Int.
                OutlinedTextField(
                    value = ftpStr,
                    onValueChange = { ftpStr = it.filter { c -> c.isDigit() } },
                    label = {},
                    suffix = {},
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            val ftp = ftpStr.toIntOrNull()
            val isValid = ftp != null && ftp > 0 && dateStr.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))
            TextButton(
                onClick = {
                    val ftpVal = ftpStr.toIntOrNull()
                    if (ftpVal != null && ftpVal > 0 && dateStr.isNotBlank()) {
                        // Reached only with a positive parsed value. The enabled state has already
                        // required the date pattern.
                        onConfirm(dateStr, ftpVal)
                    }
                },
                enabled = isValid,
            ) {
                // Enabled only when the FTP parses to a value above zero and the date has the
                // required shape.
                Text("Add")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Calls the same onDismiss as a tap outside the dialog, so nothing is added.
                Text("Cancel")
            }
        },
    )
}
