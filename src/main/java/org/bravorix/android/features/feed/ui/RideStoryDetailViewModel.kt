/*
 * Keeps one ride story for a screen as state flows. loadStory fetches the story through
 * GroupRideRepository. uploadPhoto sends the image bytes and, once the upload succeeds, fetches
 * the story again. Each call runs in viewModelScope, sets its busy flag before the repository call
 * and clears it afterwards, and writes any failure as text into error. A screen shows
 * uploadSuccess once and then calls consumeUploadSuccess.
 */
package org.bravorix.android.features.feed.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.bravorix.android.features.feed.data.model.RideStoryDetail
import org.bravorix.android.features.groupride.data.GroupRideRepository

/** A group ride's story, and adding a photo to it. */
@HiltViewModel
class RideStoryDetailViewModel @Inject constructor(
    private val repository: GroupRideRepository,
) : ViewModel() {

    /**
     * Null until the first load succeeds. A failed load keeps the previous story.
     */
    private val _story = MutableStateFlow<RideStoryDetail?>(null)
    val story: StateFlow<RideStoryDetail?> = _story.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // One-shot message after a photo was added, cleared by consumeUploadSuccess().
    private val _uploadSuccess = MutableStateFlow<String?>(null)
    val uploadSuccess: StateFlow<String?> = _uploadSuccess.asStateFlow()

    /**
     * Clears the previous error before fetching, so a retry that succeeds leaves no stale message.
     * If the exception has no message, a fixed text is used instead.
     */
    fun loadStory(rideId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            repository.getRideStory(rideId)
                .onSuccess { _story.value = it }
                .onFailure { _error.value = it.message ?: "Failed to load story" }
            _isLoading.value = false
        }
    }

    /** Uploads a JPEG to the ride, then reloads the story so the photo shows. */
    fun uploadPhoto(rideId: Int, imageData: ByteArray) {
        viewModelScope.launch {
            _isUploading.value = true
            repository.uploadRidePhoto(rideId, imageData)
                .onSuccess {
                    _uploadSuccess.value = "Photo added"
                    // Only a successful reload replaces the story. A failed reload sets no error,
                    // so the old story stays on screen while uploadSuccess still reports the
                    // photo.
                    repository.getRideStory(rideId).onSuccess { _story.value = it }
                }
                .onFailure { _error.value = it.message ?: "Photo upload failed" }
            _isUploading.value = false
        }
    }

    /**
     * Resetting to null lets the same text show again after the next upload, because a StateFlow
     * does not emit a value equal to its current one.
     */
    fun consumeUploadSuccess() {
        _uploadSuccess.value = null
    }
}
