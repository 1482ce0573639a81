/*
 * Renders the club list screen: a scrolling list of the user's clubs with loading and empty
 * placeholders, then search and create actions, plus three modal bottom sheets (search, create,
 * detail) that open over it. ClubListScreen collects the ClubViewModel flows and keeps three local
 * flags. Each sheet is composed while its flag is set and clears the flag on dismiss. The sheets
 * call the same view model, so loading and error state are shared between the list and the sheets.
 * ClubRow is the reusable card for one club, with the card tap and the info tap reported
 * separately.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package org.bravorix.android.features.club.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.glass.glassColors

/**
 * Collects the view model's state and draws the list. onClubClick receives a newly created club
 * after its sheet has closed, and is also passed to every list item. onNavigateToMemberProfile
 * receives the user id picked in the detail sheet, called after that sheet has been closed.
 */
@Composable
fun ClubListScreen(
    viewModel: ClubViewModel,
    onClubClick: (Club) -> Unit = {},
    onNavigateToMemberProfile: (Int) -> Unit = {}
) {
    val myClubs by viewModel.myClubs.collectAsState()
    val selectedClub by viewModel.selectedClub.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    // These flags live only in this composition. The search and create sheets are shown while
    // their flag is true, and the detail sheet is shown for whichever club showDetail holds, with
    // null meaning closed.
    val showSearch = remember { mutableStateOf(false) }
    val showCreate = remember { mutableStateOf(false) }
    val showDetail = remember { mutableStateOf<Club?>(null) }
    val gc = glassColors()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(GlassTokens.spaceMd),
        verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm)
    ) {
        item {
            ClubListHeader(gc)
        }

        // The spinner appears only when loading with nothing to show yet. A reload with clubs
        // already present keeps the list visible. Not loading with an empty list shows the empty
        // placeholder instead.
        if (isLoading && myClubs.isEmpty()) {
            item { LoadingPlaceholder() }
        } else if (myClubs.isEmpty()) {
            item { EmptyClubsPlaceholder() }
        } else {
            // Rows are keyed by club id so their state follows the club when the list changes
            // order. LazyColumn rejects duplicate keys, so ids must be unique within myClubs.
            items(myClubs.size, key = { myClubs[it].id }) { idx ->
                ClubListItem(myClubs[idx], viewModel, onClubClick, selectedClub, showDetail)
            }
        }

        item { ClubListFooter() }

        item { SearchButtonItem(gc, showSearch) }

        // Creating a club is only offered while the user belongs to fewer than two clubs
        if (myClubs.size < 2) {
            // With 0 or 1 clubs the create button is added. At 2 or more it disappears on the next
            // recomposition, but a create sheet that is already open stays open.
            item { CreateButtonItem(gc, showCreate) }
        }
    }

    // The effect is keyed on the error value, so a new error restarts the 3000 ms timer. If the
    // error becomes null first, the effect leaves composition and is cancelled before clearError
    // runs.
    if (error != null) {
        // Errors clear themselves after a few seconds
        LaunchedEffect(error) {
            delay(3000)
            viewModel.clearError()
        }
    }

    if (showSearch.value) {
        ClubSearchSheet(viewModel, onDismiss = { showSearch.value = false })
    }

    if (showCreate.value) {
        CreateClubSheet(viewModel, onDismiss = { showCreate.value = false }) { club ->
            showCreate.value = false
            onClubClick(club)
        }
    }

    // The detail sheet reads its club from the flag. Tapping a member clears the flag first, then
    // hands the user id to the caller.
    showDetail.value?.let { club ->
        ClubDetailSheet(club, viewModel, onDismiss = { showDetail.value = null }) { userId ->
            showDetail.value = null
            onNavigateToMemberProfile(userId)
        }
    }
}

/**
 * Draws one club as a tappable glass card. Tapping anywhere calls onTap, and the trailing info
 * button calls onInfoTap. A selected club gets an accent-filled badge and a check icon after its
 * name. The second line always shows shortName, then role and member count, each with a separator
 * only when non-null. For example, role "admin" with memberCount 12 renders "shortName · Admin ·
 * 12 members".
 */
@Composable
internal fun ClubRow(club: Club, isSelected: Boolean, onTap: () -> Unit, onInfoTap: () -> Unit) {
    val gc = glassColors()
    GlassCard(modifier = Modifier.fillMaxWidth(), onClick = onTap) {
        Row(modifier = Modifier.padding(GlassTokens.spaceSm), verticalAlignment = Alignment.CenterVertically) {
            Surface(modifier = Modifier.size(44.dp), shape = CircleShape, color = if (isSelected) gc.accent else gc.glassFill) {
                ClubRowBadge(club, isSelected, gc)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all width left after the 44 dp badge, the spacer
            // and the 32 dp info button, so long names cannot push the button off the card.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(club.name, style = MaterialTheme.typography.bodyLarge, color = gc.onGlass, fontWeight = FontWeight.Medium)
                    if (isSelected) {
                        Spacer(Modifier.width(4.dp))
                        Icon(Icons.Filled.CheckCircle, contentDescription = "Selected", modifier = Modifier.size(16.dp), tint = gc.accent)
                    }
                }
                Row(verticalAlignment = Alignment.Top) {
                    Text(club.shortName, style = MaterialTheme.typography.bodySmall, color = gc.onGlassSecondary)
                    club.role?.let { role ->
                        Text(" · ", style = MaterialTheme.typography.bodySmall, color = gc.onGlassTertiary)
                        // Only the first character is uppercased, so "admin" becomes "Admin" and
                        // the rest of the string is left unchanged.
                        Text(role.replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.bodySmall, color = gc.accent)
                    }
                    club.memberCount?.let { count ->
                        Text(" · ", style = MaterialTheme.typography.bodySmall, color = gc.onGlassTertiary)
                        Text("$count members", style = MaterialTheme.typography.bodySmall, color = gc.onGlassTertiary)
                    }
                }
            }
            IconButton(onClick = onInfoTap, modifier = Modifier.size(32.dp)) {
                ClubInfoIcon(gc)
            }
        }
    }
}

/**
 * Search sheet. Every edit updates the query and calls searchClubs, and the keyboard's Search
 * action only hides the keyboard. Join success and error messages appear above the field. Each
 * result is drawn with the user's current clubs and the id of the club being joined, so a result
 * item can show its membership or join state.
 */
@Composable
private fun ClubSearchSheet(
    clubViewModel: ClubViewModel,
    onDismiss: () -> Unit
) {
    val searchResults by clubViewModel.searchResults.collectAsState()
    val isSearching by clubViewModel.isSearching.collectAsState()
    val myClubs by clubViewModel.myClubs.collectAsState()
    val joiningClubId by clubViewModel.joiningClubId.collectAsState()
    val joinSuccess by clubViewModel.joinSuccess.collectAsState()
    val error by clubViewModel.error.collectAsState()
    val query = remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val gc = glassColors()

    // Keyed on the message itself, so each new success message restarts the 2000 ms timer. A null
    // value runs the effect without doing anything.
    LaunchedEffect(joinSuccess) {
        if (joinSuccess != null) {
            delay(2000)
            clubViewModel.clearJoinSuccess()
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = gc.glassFillThick) {
        Column(modifier = Modifier.padding(GlassTokens.spaceMd)) {
            Text("Find a Club", style = MaterialTheme.typography.titleLarge, color = gc.onGlass, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(GlassTokens.spaceMd))

            joinSuccess?.let { success ->
                Text(success, modifier = Modifier.fillMaxWidth().padding(bottom = GlassTokens.spaceXs), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }

            error?.let { err ->
                Text(err, modifier = Modifier.fillMaxWidth().padding(bottom = GlassTokens.spaceXs), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // The query is held locally and sent to the view model on each change, including when
            // the text becomes empty.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it; clubViewModel.searchClubs(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { SearchFieldLabel() },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() })
            )

            Spacer(Modifier.height(GlassTokens.spaceSm))

            // The progress indicator sits above the results, which stay visible during a search.
            if (isSearching) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).padding(GlassTokens.spaceMd))
            }

            // The result list is capped at 400 dp tall, and longer results scroll inside that
            // space.
            LazyColumn(
                modifier = Modifier.heightIn(max = 400.dp),
                verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceXs)
            ) {
                items(searchResults.size, key = { searchResults[it].id }) { idx ->
                    SearchResultItem(searchResults[idx], myClubs, joiningClubId, gc, clubViewModel)
                }
            }
        }
    }
}

/**
 * Form sheet for a new club. The inputs are trimmed before createClub, and a description that is
 * blank after trimming is sent as null. For example, "  Chess  " is sent as "Chess" and "   " as
 * null. onCreated is forwarded from the view model's completion callback, so the sheet does not
 * close itself on submit.
 */
@Composable
private fun CreateClubSheet(
    clubViewModel: ClubViewModel,
    onDismiss: () -> Unit,
    onCreated: (Club) -> Unit
) {
    val name = remember { mutableStateOf("") }
    val shortName = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val isLoading by clubViewModel.isLoading.collectAsState()
    val gc = glassColors()

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = gc.glassFillThick) {
        Column(modifier = Modifier.padding(GlassTokens.spaceMd)) {
            Text("Create a Club", style = MaterialTheme.typography.titleLarge, color = gc.onGlass, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(GlassTokens.spaceMd))

            OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = Modifier.fillMaxWidth(), label = { ClubNameLabel() }, singleLine = true)
            // An edit that would exceed 10 characters is dropped whole, so pasting 12 characters
            // leaves the previous value. The length is checked before trimming, so spaces count.
            Spacer(Modifier.height(GlassTokens.spaceSm))
            // Short names are limited to 10 characters
            OutlinedTextField(value = shortName.value, onValueChange = { if (it.length <= 10) shortName.value = it }, modifier = Modifier.fillMaxWidth(), label = { ClubShortNameLabel() }, singleLine = true)
            Spacer(Modifier.height(GlassTokens.spaceSm))
            OutlinedTextField(value = description.value, onValueChange = { description.value = it }, modifier = Modifier.fillMaxWidth(), label = { ClubDescriptionLabel() }, singleLine = false, maxLines = 4, minLines = 2)

            Spacer(Modifier.height(GlassTokens.spaceMd))

            // Blankness is checked on untrimmed text, which is the same as checking it after
            // trimming. isLoading is the view model's shared flag, so the button is also disabled
            // while any other view-model load is running.
            val canCreate = name.value.isNotBlank() && shortName.value.isNotBlank() && !isLoading
            Button(
                onClick = {
                    clubViewModel.createClub(name.value.trim(), shortName.value.trim(), description.value.trim().ifEmpty { null }) { club ->
                        onCreated(club)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canCreate
            ) {
                CreateButtonContent(isLoading)
            }
        }
    }
}

/**
 * Detail sheet for one club. It loads members when opened, and join requests only when the role is
 * exactly the string "admin". The pending-requests section appears only for admins with at least
 * one request. It is followed by the member list and the club actions, which receive onDismiss.
 */
@Composable
private fun ClubDetailSheet(
    club: Club,
    clubViewModel: ClubViewModel,
    onDismiss: () -> Unit,
    onMemberClick: (Int) -> Unit = {}
) {
    val members by clubViewModel.members.collectAsState()
    val joinRequests by clubViewModel.joinRequests.collectAsState()
    val gc = glassColors()

    // Keyed on club.id, so the loads run once per club shown, not on every recomposition.
    LaunchedEffect(club.id) {
        clubViewModel.loadMembers(club.id)
        if (club.role == "admin") {
            clubViewModel.loadJoinRequests(club.id)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = gc.glassFillThick) {
        LazyColumn(modifier = Modifier.padding(GlassTokens.spaceMd), verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm)) {
            item {
                ClubDetailTitleItem(club, gc)
            }

            if (club.role == "admin" && joinRequests.isNotEmpty()) {
                item { PendingRequestsHeader(gc) }
                items(joinRequests.size, key = { joinRequests[it].id }) { idx ->
                    JoinRequestItem(joinRequests[idx], clubViewModel, club, gc)
                }
                item { JoinRequestsFooter(gc) }
            }

            item { MembersHeader(gc, members) }

            // Members are keyed by userId, which must be unique within the list for LazyColumn to
            // accept it.
            items(members.size, key = { members[it].userId }) { idx ->
                MemberItem(members[idx], onMemberClick, gc, club, clubViewModel)
            }

            item { ClubDetailActions(clubViewModel, club, onDismiss, gc) }
        }
    }
}
