/*
 * Holds the screen state for one feed activity as read-only StateFlows backed by private mutable
 * ones, all updated from coroutines in viewModelScope. loadActivity must run first: on success it
 * stores the item and then starts the comment and chart loads, and toggleReaction and
 * createComment return early while no item is stored. Reaction toggles change the counts locally
 * before the request, then take the server's values or roll back. Comment creation and deletion
 * change the local list and count only after the repository reports success.
 */
package org.bravorix.android.features.feed.ui

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.bravorix.android.features.feed.data.FeedRepository
import org.bravorix.android.features.feed.data.model.FeedComment
import org.bravorix.android.features.feed.data.model.FeedItem

/**
 * Full detail for a single activity: header, comments, and reaction toggles.
 */
@HiltViewModel
class ActivityDetailViewModel @Inject constructor(
    private val repository: FeedRepository,
) : ViewModel() {

    /**
     * Null until a load succeeds; a failed load leaves any earlier item in place.
     */
    private val _activity = MutableStateFlow<FeedItem?>(null)
    val activity: StateFlow<FeedItem?> = _activity.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Set only by a failed loadActivity and cleared when each load starts; comment and chart
     * failures never reach it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _comments = MutableStateFlow<List<FeedComment>>(emptyList())
    val comments: StateFlow<List<FeedComment>> = _comments.asStateFlow()

    private val _isLoadingComments = MutableStateFlow(false)
    val isLoadingComments: StateFlow<Boolean> = _isLoadingComments.asStateFlow()

    /**
     * Both chart flows are set together from one analytics call and stay null until it returns.
     */
    private val _powerZonesChart = MutableStateFlow<Bitmap?>(null)
    val powerZonesChart: StateFlow<Bitmap?> = _powerZonesChart.asStateFlow()

    private val _hrZonesChart = MutableStateFlow<Bitmap?>(null)
    val hrZonesChart: StateFlow<Bitmap?> = _hrZonesChart.asStateFlow()

    fun loadActivity(activityId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            // isLoading is reset after either branch, so it also returns to false on failure.
            repository.getActivity(activityId)
                .onSuccess {
                    _activity.value = it
                    // loadComments reads _activity, so it must come after the assignment above or
                    // it would see the previous item or none.
                    loadComments()
                    loadAnalyticsCharts(activityId)
                }
                .onFailure { _error.value = it.message }
            _isLoading.value = false
        }
    }

    private fun loadAnalyticsCharts(activityId: Int) {
        viewModelScope.launch {
            // The result is a plain pair with no success check, so whatever it holds, nulls
            // included, overwrites both charts.
            val (powerZones, hrZones) = repository.getActivityAnalytics(activityId)
            _powerZonesChart.value = powerZones
            _hrZonesChart.value = hrZones
        }
    }

    /**
     * On failure the previous list stays and only the loading flag is reset.
     */
    private fun loadComments() {
        val act = _activity.value ?: return
        viewModelScope.launch {
            _isLoadingComments.value = true
            repository.getComments(act.reactionTargetType, act.id)
                .onSuccess { _comments.value = it }
            _isLoadingComments.value = false
        }
    }

    fun toggleReaction(emoji: String) {
        // This snapshot is the state before the local change, and the rollback below restores from
        // it.
        val act = _activity.value ?: return
        // Optimistic update
        if (emoji == "clubup") {
            // Example: hasClubup false with count 4 becomes true with 5, and toggling again gives
            // false with 4. Any other emoji skips the local change but is still sent.
            val newHas = !act.hasClubup
            _activity.value = act.copy(
                hasClubup = newHas,
                clubupCount = if (newHas) act.clubupCount + 1 else act.clubupCount - 1,
            )
        } else if (emoji == "ass") {
            val newHas = !act.hasAss
            _activity.value = act.copy(
                hasAss = newHas,
                assCount = if (newHas) act.assCount + 1 else act.assCount - 1,
            )
        }
        viewModelScope.launch {
            repository.toggleReaction(act.reactionTargetType, act.id, emoji)
                .onSuccess { result ->
                    _activity.value = _activity.value?.copy(
                        clubupCount = result.clubupCount,
                        assCount = result.assCount,
                        hasClubup = result.hasClubup,
                        hasAss = result.hasAss,
                    )
                }
                // A failed request takes the local guess back: the server recorded no change.
                .onFailure {
                    // All four fields return to the snapshot, so any reaction change made since
                    // then is also replaced.
                    _activity.value = _activity.value?.copy(
                        clubupCount = act.clubupCount,
                        assCount = act.assCount,
                        hasClubup = act.hasClubup,
                        hasAss = act.hasAss,
                    )
                }
        }
    }

    fun createComment(content: String) {
        val act = _activity.value ?: return
        viewModelScope.launch {
            repository.createComment(act.reactionTargetType, act.id, content)
                .onSuccess { newComment ->
                    _comments.value = _comments.value + newComment
                    // Example: a count of 3 becomes 4, and the new comment goes at the end of the
                    // list.
                    _activity.value = _activity.value?.copy(
                        commentCount = _activity.value!!.commentCount + 1,
                    )
                }
        }
    }

    fun deleteComment(commentId: Int) {
        viewModelScope.launch {
            repository.deleteComment(commentId)
                .onSuccess {
                    // Needs no loaded activity; the list is filtered by id even if nothing
                    // matches.
                    _comments.value = _comments.value.filter { it.id != commentId }
                    // If no activity is stored, the safe call skips the copy and the argument.
                    // Otherwise a count of 0 stays 0 rather than -1.
                    _activity.value = _activity.value?.copy(
                        commentCount = (_activity.value!!.commentCount - 1).coerceAtLeast(0),
                    )
                }
        }
    }
}
