package org.bravorix.android.features.feed.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.features.feed.data.FeedRepository

class FeedViewModel(
    private val repository: FeedRepository
) : ViewModel() {
    private val _error = MutableStateFlow<String?>(null)

    private val _isUploading = MutableStateFlow(false)

    private val _feedMode = MutableStateFlow<FeedMode>(FeedMode.All)

    // ── One-shot snackbar event ───────────────────────────────────────────────
    private val _snackbarEvent = MutableStateFlow<String?>(null)

    fun createPhotoPost(
        imageData: ByteArray?,
        text: String?,
        latitude: Double?,
        longitude: Double?,
        locationName: String?,
        clubIds: List<Int> = emptyList()
    ) {
        // With neither image nor text there is nothing to post. An empty string still counts as
        // text.
        if (imageData == null && text == null) return
        // Explicit club IDs win. Otherwise the post goes to the club being viewed, or to no club
        // in the All feed.
        val resolvedClubIds = if (clubIds.isNotEmpty()) clubIds
            else listOfNotNull((_feedMode.value as? FeedMode.Club)?.clubId)
        viewModelScope.launch {
            // When offline, the post is queued without ever setting the uploading flag.
            if (!isConnected()) {
                queuePendingPhotoPost(imageData, text, latitude, longitude, locationName, resolvedClubIds)
                _snackbarEvent.value = "Post will be uploaded when online"
                return@launch
            }
            _isUploading.value = true
            if (imageData != null) {
                repository.createPhotoPost(imageData, text, latitude, longitude, locationName, resolvedClubIds)
                    .onSuccess { refresh() }
                    .onFailure {
                        // Only network errors are queued for a later retry. Other API errors are
                        // shown to the user.
                        if (it is ApiError.Network) {
                            queuePendingPhotoPost(imageData, text, latitude, longitude, locationName, resolvedClubIds)
                            _snackbarEvent.value = "Post will be uploaded when online"
                        } else {
                            _error.value = it.message
                        }
                    }
            } else if (text != null) {
                createTextPost(text, resolvedClubIds)
            }
            _isUploading.value = false
        }
    }

    fun createVideoPost(
        videoUri: Uri,
        durationS: Int,
        text: String?,
        latitude: Double? = null,
        longitude: Double? = null,
        locationName: String? = null,
        clubIds: List<Int> = emptyList(),
        context: Context
    ) {
        val resolvedClubIds = if (clubIds.isNotEmpty()) clubIds
            else listOfNotNull((_feedMode.value as? FeedMode.Club)?.clubId)
        viewModelScope.launch {
            _isUploading.value = true
            try {
                // getOrThrow turns a failed URL request into an exception, which the catch below
                // reports.
                val (uploadUrl, videoUrl) = repository.getVideoUploadUrl().getOrThrow()
                val bytes = withContext(Dispatchers.IO) {
                    // A null stream becomes a null result and is reported as unreadable.
                    context.contentResolver.openInputStream(videoUri)?.use { it.readBytes() }
                }
                if (bytes == null) throw Exception("Cannot read video file")
                // Send the video bytes to the upload URL
                withContext(Dispatchers.IO) {
                    val connection = URL(uploadUrl).openConnection() as HttpURLConnection
                    try {
                        connection.requestMethod = "PUT"
                        connection.doOutput = true
                        connection.outputStream.use { it.write(bytes) }
                        val code = connection.responseCode
                        // Any non-2xx status stops the flow before the post is created, so no post
                        // points at a video that failed to upload.
                        if (code !in 200..299) throw Exception("Upload failed with HTTP $code")
                    } finally {
                        // Runs even when the write or status check throws.
                        connection.disconnect()
                    }
                }
                // A failure here comes back as a Result rather than a throw, so its message is
                // shown without the "Video upload failed" prefix.
                repository.createVideoPost(
                    videoUrl, null, durationS, text, latitude, longitude, locationName, resolvedClubIds
                ).onSuccess { refresh() }
                    .onFailure { _error.value = it.message }
            } catch (e: Exception) {
                _error.value = "Video upload failed: ${e.message}"
            }
            _isUploading.value = false
        }
    }

}
