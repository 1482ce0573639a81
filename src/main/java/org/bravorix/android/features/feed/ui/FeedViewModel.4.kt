package org.bravorix.android.features.feed.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.bravorix.android.features.feed.data.FeedRepository
import org.bravorix.android.features.feed.data.model.FeedComment
import org.bravorix.android.features.feed.data.model.FeedItem

/**
 * Holds the feed items and the comments of one target. Reactions are applied locally before the
 * server answers, while comments change only after the server confirms or the action is queued
 * offline.
 */
class FeedViewModel(private val repository: FeedRepository) : ViewModel() {
    private val _items = MutableStateFlow<List<FeedItem>>(emptyList())
    private val _comments = MutableStateFlow<List<FeedComment>>(emptyList())
    private val _isLoadingComments = MutableStateFlow(false)
    private val _snackbarEvent = MutableStateFlow<String?>(null)

    fun toggleReaction(item: FeedItem, emoji: String) {
        viewModelScope.launch {
            val isClubup = emoji == "clubup"
            _items.value = _items.value.map {
                if (it.stableId == item.stableId) {
                    // Only "clubup" and "ass" change local state; any other emoji leaves counts
                    // and flags as they are. Selecting adds 1 and deselecting subtracts 1, e.g.
                    // clubupCount 4 with hasClubup false becomes 5 and true.
                    val newHasSelected = if (isClubup) !it.hasClubup else !it.hasAss
                    val newClubupCount = if (isClubup) it.clubupCount + if (newHasSelected) 1 else -1 else it.clubupCount
                    val newAssCount = if (emoji == "ass") it.assCount + if (newHasSelected) 1 else -1 else it.assCount
                    it.copy(
                        clubupCount = newClubupCount,
                        assCount = newAssCount,
                        hasClubup = if (isClubup) newHasSelected else it.hasClubup,
                        hasAss = if (emoji == "ass") newHasSelected else it.hasAss,
                    )
                } else {
                    it
                }
            }

            // Offline, the local toggle stays in place and the reaction is queued, with no
            // rollback.
            if (!isConnected()) {
                queuePendingReaction(item.reactionTargetType, item.id, emoji)
                return@launch
            }

            // On success the server's counts and flags replace the local guess for the same
            // stableId.
            repository.toggleReaction(item.reactionTargetType, item.id, emoji)
                .onSuccess { updated ->
                    _items.value = _items.value.map {
                        if (it.stableId == item.stableId) {
                            it.copy(
                                clubupCount = updated.clubupCount,
                                assCount = updated.assCount,
                                hasClubup = updated.hasClubup,
                                hasAss = updated.hasAss,
                            )
                        } else {
                            it
                        }
                    }
                }
                .onFailure {
                    // Rolls back to `item`, the snapshot taken before the local toggle, not to the
                    // current list value.
                    _items.value = _items.value.map {
                        if (it.stableId == item.stableId) {
                            it.copy(
                                clubupCount = item.clubupCount,
                                assCount = item.assCount,
                                hasClubup = item.hasClubup,
                                hasAss = item.hasAss,
                            )
                        } else {
                            it
                        }
                    }
                }
        }
    }

    fun loadComments(targetType: String, targetId: Int) {
        viewModelScope.launch {
            _isLoadingComments.value = true
            // On failure the previous comment list stays; the loading flag is cleared either way.
            repository.getComments(targetType, targetId).onSuccess { _comments.value = it }
            _isLoadingComments.value = false
        }
    }

    fun createComment(targetType: String, targetId: Int, content: String) {
        viewModelScope.launch {
            if (!isConnected()) {
                queuePendingComment(targetType, targetId, content)
                // Locally queued comments get a temporary negative id until they are posted
                val offlineComment = FeedComment(
                    id = -(System.currentTimeMillis().toInt()),
                    userId = getCurrentUserId(),
                    userName = null,
                    userAvatar = null,
                    userClubName = null,
                    content = content,
                    isAnonymous = false,
                    createdAt = Instant.now().toString(),
                )
                // Mirrors the online success path, so the count already includes the queued
                // comment.
                _comments.value = _comments.value + offlineComment
                _items.value = _items.value.map {
                    // Comment counts match items by target type and id, not by stableId.
                    if (it.reactionTargetType == targetType && it.id == targetId) {
                        it.copy(commentCount = it.commentCount + 1)
                    } else {
                        it
                    }
                }
                _snackbarEvent.value = "Comment will be posted when online"
                return@launch
            }

            // On failure neither the list nor the count changes.
            repository.createComment(targetType, targetId, content)
                .onSuccess { created ->
                    _comments.value = _comments.value + created
                    _items.value = _items.value.map {
                        if (it.reactionTargetType == targetType && it.id == targetId) {
                            it.copy(commentCount = it.commentCount + 1)
                        } else {
                            it
                        }
                    }
                }
        }
    }

    fun deleteComment(commentId: Int, targetType: String, targetId: Int) {
        viewModelScope.launch {
            repository.deleteComment(commentId)
                .onSuccess {
                    _comments.value = _comments.value.filterNot { it.id == commentId }
                    _items.value = _items.value.map {
                        if (it.reactionTargetType == targetType && it.id == targetId) {
                            // Keeps the count from going below zero, e.g. 0 stays 0.
                            it.copy(commentCount = (it.commentCount - 1).coerceAtLeast(0))
                        } else {
                            it
                        }
                    }
                }
        }
    }

}
