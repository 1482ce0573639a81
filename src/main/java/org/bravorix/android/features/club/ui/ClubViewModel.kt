package org.bravorix.android.features.club.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.features.club.data.ClubJoinRequest
import org.bravorix.android.features.club.data.ClubMember
import org.bravorix.android.features.club.data.ClubRepository

/**
 * ViewModel for clubs.
 */
@HiltViewModel
class ClubViewModel @Inject constructor(private val repository: ClubRepository) : ViewModel() {

    private val _myClubs = MutableStateFlow<List<Club>>(emptyList())
    val myClubs: StateFlow<List<Club>> = _myClubs.asStateFlow()

    private val _selectedClub = MutableStateFlow<Club?>(null)
    val selectedClub: StateFlow<Club?> = _selectedClub.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Club>>(emptyList())
    val searchResults: StateFlow<List<Club>> = _searchResults.asStateFlow()

    private val _members = MutableStateFlow<List<ClubMember>>(emptyList())
    val members: StateFlow<List<ClubMember>> = _members.asStateFlow()

    private val _joinRequests = MutableStateFlow<List<ClubJoinRequest>>(emptyList())
    val joinRequests: StateFlow<List<ClubJoinRequest>> = _joinRequests.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _joiningClubId = MutableStateFlow<Int?>(null)
    val joiningClubId: StateFlow<Int?> = _joiningClubId.asStateFlow()

    private val _joinSuccess = MutableStateFlow<String?>(null)
    val joinSuccess: StateFlow<String?> = _joinSuccess.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var searchJob: Job? = null

    init {
        loadMyClubs()
    }

    fun loadMyClubs() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            repository.getMyClubs()
                .onSuccess { clubs ->
                    _myClubs.value = clubs
                    // Only when nothing is selected yet does the first club become the default.
                    // Below, an existing selection is swapped for the fresh copy with the same id,
                    // or for the first club if it is gone, or for null if the list is empty.
                    if (_selectedClub.value == null && clubs.isNotEmpty()) {
                        _selectedClub.value = clubs.first()
                    }
                    // Refresh selected club with updated data
                    _selectedClub.value?.let { current ->
                        _selectedClub.value = clubs.find { it.id == current.id } ?: clubs.firstOrNull()
                    }
                }
                .onFailure { _error.value = it.message }

            _isLoading.value = false
        }
    }

    fun selectClub(club: Club) {
        _selectedClub.value = club
    }

    fun searchClubs(query: String) {
        // A newer query cancels the search still running, so only the latest query's results
        // show and only its end clears the searching flag.
        searchJob?.cancel()
        // Queries of 0 or 1 characters clear the results without calling the repository.
        if (query.length < 2) {
            _searchResults.value = emptyList()
            _isSearching.value = false
            return
        }

        searchJob = viewModelScope.launch {
            _isSearching.value = true
            // A failed search sets no error and keeps the previous results.
            repository.searchClubs(query)
                .onSuccess { clubs ->
                    if (isActive) _searchResults.value = clubs
                }
            if (isActive) _isSearching.value = false
        }
    }

    fun createClub(name: String, shortName: String, description: String?, onSuccess: (Club) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            repository.createClub(name, shortName, description)
                .onSuccess { club ->
                    loadMyClubs()
                    onSuccess(club)
                }
                .onFailure { _error.value = it.message }
            _isLoading.value = false
        }
    }

    fun updateClub(clubId: Int, name: String?, shortName: String?, description: String?) {
        viewModelScope.launch {
            repository.updateClub(clubId, name, shortName, description)
                .onSuccess { loadMyClubs() }
                .onFailure { _error.value = it.message }
        }
    }

    fun joinClub(clubId: Int, message: String?) {
        viewModelScope.launch {
            // Holds the id of the club whose join call is in flight, so that one club can show
            // progress. It goes back to null on success or failure.
            _joiningClubId.value = clubId
            _error.value = null
            // Cleared first so that a second success with the same text still shows up as a change
            // after an earlier one.
            _joinSuccess.value = null

            repository.joinClub(clubId, message)
                .onSuccess {
                    _joinSuccess.value = "Request sent!"
                    // The reload does not finish before joiningClubId is reset to null below.
                    loadMyClubs()
                }
                .onFailure { _error.value = it.message }

            _joiningClubId.value = null
        }
    }

    fun clearJoinSuccess() {
        _joinSuccess.value = null
    }

    fun leaveClub(clubId: Int) {
        viewModelScope.launch {
            repository.leaveClub(clubId)
                .onSuccess {
                    loadMyClubs()
                    // Reset selection if we left this club
                    if (_selectedClub.value?.id == clubId) {
                        // loadMyClubs() only launches a reload and returns at once, so _myClubs
                        // still holds the list from before leaving. The left club is filtered out
                        // by id here, and the result is null if it was the only one.
                        _selectedClub.value = _myClubs.value.firstOrNull { it.id != clubId }
                    }
                }
                .onFailure { _error.value = it.message }
        }
    }

    // --- Management ---

    fun loadMembers(clubId: Int) {
        viewModelScope.launch {
            // Failures are ignored and the current list stays as it is.
            repository.getMembers(clubId).onSuccess { _members.value = it }
        }
    }

    fun loadJoinRequests(clubId: Int) {
        viewModelScope.launch {
            repository.getJoinRequests(clubId).onSuccess { _joinRequests.value = it }
        }
    }

    fun promoteMember(clubId: Int, userId: Int) {
        viewModelScope.launch {
            repository.promoteMember(clubId, userId).onSuccess { loadMembers(clubId) }
        }
    }

    fun demoteMember(clubId: Int, userId: Int) {
        viewModelScope.launch {
            repository.demoteMember(clubId, userId).onSuccess { loadMembers(clubId) }
        }
    }

    fun banMember(clubId: Int, userId: Int) {
        viewModelScope.launch {
            repository.banMember(clubId, userId).onSuccess { loadMembers(clubId) }
        }
    }

    fun removeMember(clubId: Int, userId: Int) {
        viewModelScope.launch {
            repository.removeMember(clubId, userId).onSuccess { loadMembers(clubId) }
        }
    }

    fun approveRequest(clubId: Int, requestId: Int) {
        viewModelScope.launch {
            repository.approveRequest(clubId, requestId).onSuccess {
                // An approved request leaves the request list and adds a member, so both lists are
                // reloaded.
                loadJoinRequests(clubId)
                loadMembers(clubId)
            }
        }
    }

    fun rejectRequest(clubId: Int, requestId: Int) {
        viewModelScope.launch {
            repository.rejectRequest(clubId, requestId).onSuccess {
                loadJoinRequests(clubId)
            }
        }
    }

    fun clearError() {
        _error.value = null
    }
}
