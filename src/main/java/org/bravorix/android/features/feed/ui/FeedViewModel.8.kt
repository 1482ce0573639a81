package org.bravorix.android.features.feed.ui

import androidx.lifecycle.ViewModel
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import org.bravorix.android.core.database.dao.PendingOperationDao
import org.bravorix.android.core.database.entity.PendingOperationEntity
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.features.feed.data.FeedRepository

/**
 * Holds feed actions. Writes that can't reach the server are saved as pending operations, each
 * with a random UUID id and a hand-built JSON payload.
 */
class FeedViewModel(
    private val repository: FeedRepository,
    private val pendingOperationDao: PendingOperationDao
) : ViewModel() {

    private val _error = MutableStateFlow<String?>(null)
    private val _snackbarEvent = MutableStateFlow<String?>(null)

    /**
     * When offline, the post is queued and no request is made. When online, a network failure or a
     * thrown exception also queues it, while other API errors go to _error.
     */
    private suspend fun createTextPost(text: String, clubIds: List<Int>) {
        if (!isConnected()) {
            queuePendingTextPost(text, clubIds)
            _snackbarEvent.value = "Post will be uploaded when online"
            return
        }
        try {
            val body = buildJsonObject {
                put("content", JsonPrimitive(text))
                put("club_ids", buildJsonArray {
                    clubIds.forEach { add(JsonPrimitive(it)) }
                })
            }
            repository.createTextPost(body)
                .onSuccess { refresh() }
                .onFailure { e ->
                    // Network failures are queued for a later upload; other errors are shown
                    if (e is ApiError.Network) {
                        queuePendingTextPost(text, clubIds)
                        _snackbarEvent.value = "Post will be uploaded when online"
                    } else {
                        _error.value = e.message
                    }
                }
        } catch (e: Exception) {
            // Any exception thrown while building or sending the request is handled like a network
            // failure and queued.
            queuePendingTextPost(text, clubIds)
            _snackbarEvent.value = "Post will be uploaded when online"
        }
    }

    private suspend fun queuePendingTextPost(text: String, clubIds: List<Int>) {
        // List.toString() gives "[1, 2]" for listOf(1, 2), which is also a valid JSON array.
        val clubIdsStr = clubIds.toString()
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a"b\c becomes a\"b\\c.
        val jsonStr = "{\"content\":\"${text.replace("\\", "\\\\").replace("\"", "\\\"")}\",\"club_ids\":$clubIds}"
        pendingOperationDao.insert(
            PendingOperationEntity(
                id = java.util.UUID.randomUUID().toString(),
                type = "text_post",
                jsonPayload = jsonStr,
                createdAt = System.currentTimeMillis(),
                pendingClubIds = clubIdsStr
            )
        )
    }

    private suspend fun queuePendingReaction(targetType: String, targetId: Int, reactionType: String) {
        val jsonStr = "{\"target_type\":\"$targetType\",\"target_id\":$targetId,\"reaction_type\":\"$reactionType\"}"
        pendingOperationDao.insert(
            PendingOperationEntity(
                id = java.util.UUID.randomUUID().toString(),
                type = "reaction",
                jsonPayload = jsonStr,
                createdAt = System.currentTimeMillis()
            )
        )
        refreshPendingCount()
    }

    private suspend fun queuePendingComment(targetType: String, targetId: Int, content: String) {
        val jsonStr = "{\"target_type\":\"$targetType\",\"target_id\":$targetId,\"content\":\"${content.replace("\\", "\\\\").replace("\"", "\\\"")}\"}"
        pendingOperationDao.insert(
            PendingOperationEntity(
                id = java.util.UUID.randomUUID().toString(),
                type = "comment",
                jsonPayload = jsonStr,
                createdAt = System.currentTimeMillis()
            )
        )
        refreshPendingCount()
    }

    private suspend fun queuePendingPhotoPost(
        imageData: ByteArray?,
        text: String?,
        latitude: Double?,
        longitude: Double?,
        locationName: String?,
        clubIds: List<Int>
    ) {
        // With neither image nor text, the payload is just "{}".
        val jsonPayloadBuilder = StringBuilder()
        jsonPayloadBuilder.append("{")

        // The image is written to the temp directory and only its path is stored
        if (imageData != null) {
            val fileName = "pending_photo_${System.currentTimeMillis()}.jpg"
            // Falls back to /tmp when the property is unset.
            val tempDir = System.getProperty("java.io.tmpdir") ?: "/tmp"
            val imageFile = File(File(tempDir), fileName)
            imageFile.writeBytes(imageData)
            jsonPayloadBuilder.append("\"localFilePath\":\"${imageFile.absolutePath}\"")
        }
        if (text != null) {
            // The comma is needed only when the image path field was written first.
            if (imageData != null) {
                jsonPayloadBuilder.append(",")
            }
            jsonPayloadBuilder.append("\"text_content\":\"${text.replace("\\", "\\\\").replace("\"", "\\\"")}\"")
        }
        jsonPayloadBuilder.append("}")

        pendingOperationDao.insert(
            PendingOperationEntity(
                id = java.util.UUID.randomUUID().toString(),
                type = "photo_post",
                jsonPayload = jsonPayloadBuilder.toString(),
                createdAt = System.currentTimeMillis(),
                pendingClubIds = clubIds.toString(),
                latitude = latitude,
                longitude = longitude,
                locationName = locationName
            )
        )
        refreshPendingCount()
    }

    private suspend fun queuePendingVoiceNote(
        audioFile: File,
        durationSeconds: Int,
        latitude: Double?,
        longitude: Double?,
        locationName: String?,
        clubIds: List<Int>
    ) {
        // The duration is written in quotes, so it is stored as a JSON string such as "42" rather
        // than as a number.
        val jsonStr = "{\"localFilePath\":\"${audioFile.absolutePath}\",\"duration\":\"$durationSeconds\"}"
        val clubIdsStr = clubIds.toString()

        pendingOperationDao.insert(
            PendingOperationEntity(
                id = java.util.UUID.randomUUID().toString(),
                type = "voice_note",
                jsonPayload = jsonStr,
                createdAt = System.currentTimeMillis(),
                pendingClubIds = clubIdsStr,
                latitude = latitude,
                longitude = longitude,
                locationName = locationName
            )
        )
        refreshPendingCount()
    }
}
