package org.bravorix.android.features.feed.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.features.feed.data.FeedRepository
import org.bravorix.android.features.feed.data.model.FeedItem

/** The user's own activities, a page at a time, after asking the server to sync them from Strava. */
@HiltViewModel
class ActivitiesViewModel @Inject constructor(
    private val repository: FeedRepository,
) : ViewModel() {

    private val _activities = MutableStateFlow<List<FeedItem>>(emptyList())
    val activities: StateFlow<List<FeedItem>> = _activities.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var page = 1
    private var hasMore = true

    init {
        viewModelScope.launch {
            // A failed sync (e.g. Strava not connected) still shows what the server already has.
            _isLoading.value = true
            _isSyncing.value = true
            repository.syncActivities()
            _isSyncing.value = false
            loadActivities()
        }
    }

    /** Reloads the first page. */
    fun loadActivities() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            repository.getMyActivities(page = 1)
                .onSuccess {
                    _activities.value = it.items
                    page = 1
                    hasMore = it.hasMore
                }
                .onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
            _isLoading.value = false
        }
    }

    /** Appends the next page, unless one is loading or the last page was short. */
    fun loadMore() {
        if (_isLoading.value || _isLoadingMore.value || !hasMore) return
        viewModelScope.launch {
            _isLoadingMore.value = true
            repository.getMyActivities(page = page + 1)
                .onSuccess { next ->
                    page += 1
                    hasMore = next.hasMore
                    _activities.value = _activities.value + next.items.filter { n -> _activities.value.none { it.id == n.id } }
                }
            _isLoadingMore.value = false
        }
    }
}
