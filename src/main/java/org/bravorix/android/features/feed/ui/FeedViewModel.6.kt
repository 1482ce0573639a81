package org.bravorix.android.features.feed.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.database.dao.FeedDao
import org.bravorix.android.core.database.dao.PendingPostDao
import org.bravorix.android.core.database.entity.CachedFeedItem
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.features.feed.data.FeedRepository
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.feed.data.model.FeedItemType
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.inject.Inject

@HiltViewModel
class FeedViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val repository: FeedRepository,
    private val pendingPostDao: PendingPostDao,
    private val jsonParser: Json,
    private val feedDao: FeedDao,
) : ViewModel() {

    private val _items = MutableStateFlow<List<FeedItem>>(emptyList())
    private val items: StateFlow<List<FeedItem>> = _items

    private val _error = MutableStateFlow<String?>(null)
    private val _feedMode = MutableStateFlow<FeedMode>(FeedMode.Following)

    private val _snackbarEvent = MutableStateFlow<String?>(null)
    /**
     * Shows 0 if the count query fails. The query stays active for 5000 ms after the last
     * subscriber leaves, so a quick re-subscribe does not restart it.
     */
    val pendingCount: StateFlow<Int> = pendingPostDao.getPendingCount()
        .catch { emit(0) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    fun uploadVoiceNote(
        audioFile: File,
        durationSeconds: Int,
        latitude: Double?,
        longitude: Double?,
        locationName: String?,
        clubIds: List<Int>,
    ) {
        // With no clubs given, the post goes to the club being viewed. In any other feed mode the
        // list stays empty.
        val effectiveClubIds = if (clubIds.isEmpty()) {
            listOfNotNull((_feedMode.value as? FeedMode.Club)?.clubId)
        } else {
            clubIds
        }

        // A random Int that only tags the local placeholder, so a failed upload can remove exactly
        // this item. It is not the id the server assigns.
        val pendingId = java.util.UUID.randomUUID().toString().hashCode()
        val syntheticItem = FeedItem(
            type = FeedItemType.VOICE_NOTE,
            id = pendingId,
            userId = getCurrentUserId() ?: 0,
            voiceNoteUrl = audioFile.toURI().toString(),
            voiceNoteDuration = durationSeconds,
            timestamp = Instant.now().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            latitude = latitude,
            longitude = longitude,
            locationName = locationName,
            awaitingSync = true,
        )

        // The placeholder goes on top before any network work, so the note shows at once, marked
        // awaitingSync.
        _items.value = listOf(syntheticItem) + _items.value

        viewModelScope.launch {
            if (!isConnected()) {
                queuePendingVoiceNote(audioFile, durationSeconds, latitude, longitude, locationName, effectiveClubIds)
                _snackbarEvent.value = "Voice note will be uploaded when online"
                return@launch
            }

            repository.uploadVoiceNote(audioFile, durationSeconds, latitude, longitude, locationName, effectiveClubIds)
                .onSuccess {
                    refresh()
                }
                .onFailure { e ->
                    when (e) {
                        is ApiError.Network -> {
                            // A network failure keeps the placeholder and queues the file for
                            // later, the same as being offline before the attempt.
                            queuePendingVoiceNote(audioFile, durationSeconds, latitude, longitude, locationName, effectiveClubIds)
                            _snackbarEvent.value = "Voice note will be uploaded when online"
                        }
                        else -> {
                            // Any other failure is final: the placeholder is removed and the
                            // message goes to the error state.
                            _items.value = _items.value.filter { it.id != pendingId }
                            _error.value = e.message
                        }
                    }
                }
        }
    }

    fun deleteFeedPost(item: FeedItem) {
        viewModelScope.launch {
            repository.deleteFeedPost(item.id).onSuccess {
                // The item leaves the list only after the server confirms the delete. A failed
                // delete leaves it in place.
                _items.value = _items.value.filter { it.stableId != item.stableId }
            }
        }
    }

    fun updatePostClubs(postId: Int, clubIds: List<Int>) {
        viewModelScope.launch {
            repository.updateFeedPostClubs(postId, clubIds)
                .onSuccess { refresh() }
        }
    }

    // pendingCount follows the database, so there is nothing to refresh by hand.
    fun refreshPendingCount() {}

    private suspend fun loadCachedFeedItems(): List<FeedItem> {
        return try {
            val cached = feedDao.getItems(500)
            // A row that fails to parse or is not a JSON object is dropped on its own. A failed
            // query gives an empty list.
            cached.mapNotNull { item ->
                try {
                    val jsonElement = jsonParser.parseToJsonElement(item.jsonData)
                    val jsonObject = jsonElement as? JsonObject
                    jsonObject?.let { FeedItem.fromJson(it) }
                } catch (_: Exception) {
                    null
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private suspend fun cacheFeedItems(items: List<FeedItem>) {
        try {
            val cachedItems = items.map { item ->
                CachedFeedItem(
                    id = item.stableId,
                    jsonData = serializeFeedItemToJson(item),
                    timestamp = parseTimestampEpoch(item.timestamp),
                    cachedAt = System.currentTimeMillis(),
                )
            }
            feedDao.insertAll(cachedItems)
        } catch (_: Exception) {
            // Ignore cache failures
        }
    }

}
