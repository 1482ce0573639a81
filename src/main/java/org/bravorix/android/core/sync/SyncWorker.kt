/*
 * Drains a local queue of pending operations to the server in the background, keeping each row's
 * status in the DAO. doWork first refreshes the access token if needed, then loads the pending
 * rows and marks each one uploading. It hands each row to an upload or sync method chosen by
 * operationType; every such method returns true only on a successful response, and each request
 * sends the row id as its idempotency key. doWork then sets each row to synced, pending or failed,
 * counting retries against MAX_RETRIES. Finally it clears synced rows and asks WorkManager to
 * retry if any attempt failed.
 */
package org.bravorix.android.core.sync

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.bravorix.android.core.database.dao.PendingOperationDao
import org.bravorix.android.core.database.entity.PendingOperationEntity
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.core.util.buildJsonObject

/**
 * Built through Hilt's worker factory: the context and WorkerParameters come in as assisted
 * arguments, and the DAO, API and token manager are injected.
 */
@HiltWorker
class SyncWorker @AssistedInject constructor(
    @Assisted private val appContext: Context,
    @Assisted params: WorkerParameters,
    private val pendingOperationDao: PendingOperationDao,
    private val apiService: ApiService,
    private val tokenManager: TokenManager
) : CoroutineWorker(appContext, params) {

    companion object {
        private const val TAG = "SyncWorker"
        const val WORK_NAME = TAG
        /**
         * The retry count is stored on the row, so it carries across runs. Starting from 0, the
         * first two failures store 1 and 2 and go back to pending. The third failure stores 3,
         * which reaches this limit and marks the row failed.
         */
        const val MAX_RETRIES = 3
    }

    override suspend fun doWork(): Result {
        // Runs before any upload so the requests can use a fresh token; refresh errors are only
        // logged and never stop the sync.
        refreshTokenIfNeeded()

        val pendingOps = pendingOperationDao.getPending()
        // An empty queue returns at once, so clearSynced is not called on that run.
        if (pendingOps.isEmpty()) return Result.success()

        var hadFailure = false

        for (op in pendingOps) {
            try {
                pendingOperationDao.updateStatus(op.id, "uploading")

                // The photo and voice uploaders have no try block of their own, so payload parse
                // errors from them reach the catch below and are counted as a failed attempt.
                val success = when (op.operationType) {
                    "text_post" -> uploadTextPost(op.id, op.payload)
                    "photo_post" -> uploadPhotoPost(op)
                    "voice_note" -> uploadVoiceNote(op)
                    "reaction" -> syncReaction(op.id, op.payload)
                    "comment" -> syncComment(op.id, op.payload)
                    "rsvp" -> syncRsvp(op.id, op.payload)
                    "message" -> syncMessage(op.id, op.payload)
                    "multi_media" -> {
                        // Can never succeed, so it stays failed with its reason and skips the
                        // retry bookkeeping below.
                        pendingOperationDao.updateStatus(op.id, "failed", "Multi-media posts require app update")
                        continue
                    }
                    else -> {
                        // Unknown types are marked failed without raising the retry count or
                        // setting hadFailure, so on their own they never cause Result.retry().
                        pendingOperationDao.updateStatus(op.id, "failed", "Unsupported operation type: ${op.operationType}")
                        continue
                    }
                }

                if (success) {
                    pendingOperationDao.updateStatus(op.id, "synced")
                } else {
                    // Counts from the retry count loaded at the start of this run, not from a
                    // fresh read of the row.
                    val newRetry = op.retryCount + 1
                    pendingOperationDao.updateRetry(op.id, newRetry)
                    if (newRetry >= MAX_RETRIES) {
                        pendingOperationDao.updateStatus(op.id, "failed", "Max retries exceeded")
                    } else {
                        pendingOperationDao.updateStatus(op.id, "pending")
                    }
                    hadFailure = true
                }
            } catch (e: Exception) {
                // Any exception, from dispatch or from a DAO call, counts as one failed attempt;
                // once the limit is reached the exception message, or "Unknown error", is stored
                // as the reason.
                Log.e(TAG, "Error processing operation ${op.id}: ${e.message}", e)
                val newRetry = op.retryCount + 1
                pendingOperationDao.updateRetry(op.id, newRetry)
                if (newRetry >= MAX_RETRIES) {
                    pendingOperationDao.updateStatus(op.id, "failed", e.message ?: "Unknown error")
                } else {
                    pendingOperationDao.updateStatus(op.id, "pending")
                }
                hadFailure = true
            }
        }

        // Runs once, after the loop, so it sees every row set to synced during this run.
        pendingOperationDao.clearSynced()

        // A single failed operation makes the whole run return retry, even if every other
        // operation succeeded.
        return if (hadFailure) Result.retry() else Result.success()
    }

    private suspend fun refreshTokenIfNeeded() {
        // Refreshes only when an access token and a refresh token are both present.
        if (tokenManager.accessToken == null) return
        val refreshToken = tokenManager.refreshToken ?: return

        val tenMinutesMs = 10 * 60 * 1000L
        val elapsed = System.currentTimeMillis() - tokenManager.lastRefreshAt
        // Skips the call when the last refresh was under 10 minutes ago. For example, 4 minutes
        // gives an elapsed time of 240000 ms, which is below 600000, so there is no call.
        if (elapsed < tenMinutesMs) {
            Log.d(TAG, "Token refreshed recently, skipping pre-sync refresh")
            return
        }

        try {
            val body = buildJsonObject("refresh_token" to refreshToken)
            val response = apiService.refreshToken(body)
            if (response.isSuccessful) {
                val responseJson = response.body()
                val newToken = responseJson?.get("token")?.jsonPrimitive?.content
                val newRefresh = responseJson?.get("refresh_token")?.jsonPrimitive?.content
                if (newToken != null) {
                    // If the response has no new refresh_token, the old one is saved again next to
                    // the new access token.
                    tokenManager.saveTokens(newToken, newRefresh ?: refreshToken)
                    Log.d(TAG, "Pre-sync token refresh successful")
                }
            } else {
                // On a non-success code or a missing token field, the stored tokens stay as they
                // were.
                Log.w(TAG, "Pre-sync token refresh failed: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Pre-sync token refresh error (continuing with existing token): ${e.message}")
        }
    }

    /**
     * Upload a text post (comment) from the pending operation payload.
     */
    private suspend fun uploadTextPost(
        operationId: String,
        payload: String
    ): Boolean {
        return try {
            val json = Json { ignoreUnknownKeys = true }
            // The payload must be a JSON object, or jsonObject throws; the catch turns that into
            // false, which doWork counts as a failed attempt.
            val payloadObj = json.parseToJsonElement(payload).jsonObject

            // Reconstruct the comment request JSON, adding the idempotency key
            val body = buildJsonObject {
                // Every payload key is copied, then idempotency_key is added last, so it replaces
                // any payload key with the same name.
                payloadObj.forEach { (key, value) -> put(key, value) }
                put("idempotency_key", JsonPrimitive(operationId))
            }

            // Text posts go to the same createComment endpoint that syncComment uses.
            apiService.createComment(body).isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Upload a photo post via multipart. Reads the local file path from the
     * pending operation payload, then uses the dedicated createPhotoPost endpoint.
     */
    private suspend fun uploadPhotoPost(op: PendingOperationEntity): Boolean {
        val json = Json { ignoreUnknownKeys = true }
        // Malformed JSON throws out of this method and is handled by doWork's catch.
        val payloadObj = json.parseToJsonElement(op.payload).jsonObject

        val localFilePath = payloadObj["localFilePath"]?.jsonPrimitive?.content
        if (localFilePath.isNullOrBlank()) {
            // The row is marked failed here, but the false return still passes through doWork's
            // retry bookkeeping afterwards.
            pendingOperationDao.updateStatus(op.id, "failed", "Local file path missing from payload")
            return false
        }

        val imageBytes = readFileBytes(localFilePath)
        if (imageBytes == null) {
            pendingOperationDao.updateStatus(op.id, "failed", "Local file not found: $localFilePath")
            return false
        }

        // The part is always named photo.jpg with type image/jpeg, whatever the source file is.
        val imagePart = MultipartBody.Part.createFormData(
            "image", "photo.jpg", imageBytes.toRequestBody("image/jpeg".toMediaType())
        )
        // A missing text_content, coordinate or location name leaves that part null.
        val textRequestBody = payloadObj["text_content"]?.jsonPrimitive?.content
            ?.toRequestBody("text/plain".toMediaType())
        val latRequestBody = op.latitude?.toString()?.toRequestBody("text/plain".toMediaType())
        val lngRequestBody = op.longitude?.toString()?.toRequestBody("text/plain".toMediaType())
        val locationNameBody = op.locationName?.toRequestBody("text/plain".toMediaType())

        // Club IDs are stored as a JSON array string
        val clubIdsBody = parseClubIds(op.clubIdsJson)
        // The row id is sent as the idempotency key, so every retry of this row sends the same
        // key.
        val idempotencyKeyBody = op.id.toRequestBody("text/plain".toMediaType())

        val response = apiService.createPhotoPost(
            image = imagePart,
            textContent = textRequestBody,
            latitude = latRequestBody,
            longitude = lngRequestBody,
            locationName = locationNameBody,
            clubIds = clubIdsBody,
            idempotencyKey = idempotencyKeyBody,
        )
        return response.isSuccessful
    }

    /**
     * Upload a voice note via multipart. Reads the local audio file path from the
     * pending operation payload, then uses the dedicated uploadVoiceNote endpoint.
     */
    private suspend fun uploadVoiceNote(op: PendingOperationEntity): Boolean {
        val json = Json { ignoreUnknownKeys = true }
        val payloadObj = json.parseToJsonElement(op.payload).jsonObject

        val localFilePath = payloadObj["localFilePath"]?.jsonPrimitive?.content
        if (localFilePath.isNullOrBlank()) {
            pendingOperationDao.updateStatus(op.id, "failed", "Local file path missing from payload")
            return false
        }

        val audioBytes = readFileBytes(localFilePath)
        if (audioBytes == null) {
            pendingOperationDao.updateStatus(op.id, "failed", "Local file not found: $localFilePath")
            return false
        }

        // Takes the last path segment as the file name. For example, /data/rec/abc.m4a gives
        // abc.m4a, and a path ending in a slash gives a blank name, which falls back to
        // voice_note.m4a.
        val fileName = localFilePath.substringAfterLast("/").ifBlank { "voice_note.m4a" }
        val audioPart = MultipartBody.Part.createFormData(
            "audio", fileName, audioBytes.toRequestBody("audio/m4a".toMediaType())
        )

        // When the payload has no duration field, "15" is sent.
        val durationStr = payloadObj["duration"]?.jsonPrimitive?.content ?: "15"
        val durationBody = durationStr.toRequestBody("text/plain".toMediaType())
        val latRequestBody = op.latitude?.toString()?.toRequestBody("text/plain".toMediaType())
        val lngRequestBody = op.longitude?.toString()?.toRequestBody("text/plain".toMediaType())
        val locationNameBody = op.locationName?.toRequestBody("text/plain".toMediaType())
        val clubIdsBody = parseClubIds(op.clubIdsJson)
        val idempotencyKeyBody = op.id.toRequestBody("text/plain".toMediaType())

        val response = apiService.uploadVoiceNote(
            audio = audioPart,
            duration = durationBody,
            latitude = latRequestBody,
            longitude = lngRequestBody,
            locationName = locationNameBody,
            clubIds = clubIdsBody,
            idempotencyKey = idempotencyKeyBody,
        )
        return response.isSuccessful
    }

    private suspend fun syncReaction(operationId: String, payload: String): Boolean {
        return try {
            val json = Json { ignoreUnknownKeys = true }
            val payloadObj = json.parseToJsonElement(payload).jsonObject
            val body = buildJsonObject {
                payloadObj.forEach { (key, value) -> put(key, value) }
                put("idempotency_key", JsonPrimitive(operationId))
            }
            apiService.toggleReaction(body).isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "Failed to sync reaction: ${e.message}", e)
            false
        }
    }

    private suspend fun syncComment(operationId: String, payload: String): Boolean {
        return try {
            val json = Json { ignoreUnknownKeys = true }
            val payloadObj = json.parseToJsonElement(payload).jsonObject
            val body = buildJsonObject {
                payloadObj.forEach { (key, value) -> put(key, value) }
                put("idempotency_key", JsonPrimitive(operationId))
            }
            apiService.createComment(body).isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "Failed to sync comment: ${e.message}", e)
            false
        }
    }

    private suspend fun syncRsvp(operationId: String, payload: String): Boolean {
        return try {
            val json = Json { ignoreUnknownKeys = true }
            val payloadObj = json.parseToJsonElement(payload).jsonObject
            // A missing or non-numeric ride_id, or a missing status, returns false, which doWork
            // counts as a failed attempt like a network error.
            val rideId = payloadObj["ride_id"]?.jsonPrimitive?.content?.toIntOrNull() ?: return false
            val status = payloadObj["status"]?.jsonPrimitive?.content ?: return false
            // Only the status and the idempotency key are forwarded; any other payload keys are
            // dropped.
            val body = buildJsonObject {
                put("status", JsonPrimitive(status))
                put("idempotency_key", JsonPrimitive(operationId))
            }
            apiService.rsvpGroupRide(rideId, body).isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "Failed to sync RSVP: ${e.message}", e)
            false
        }
    }

    private suspend fun syncMessage(operationId: String, payload: String): Boolean {
        return try {
            val json = Json { ignoreUnknownKeys = true }
            val payloadObj = json.parseToJsonElement(payload).jsonObject
            val conversationId = payloadObj["conversation_id"]?.jsonPrimitive?.content?.toIntOrNull() ?: return false
            val content = payloadObj["content"]?.jsonPrimitive?.content ?: return false
            // A reply_to_id that is missing or not an integer is simply left out of the body.
            val replyToId = payloadObj["reply_to_id"]?.jsonPrimitive?.content?.toIntOrNull()
            val body = buildJsonObject {
                put("content", JsonPrimitive(content))
                // The message type is always sent as text.
                put("message_type", JsonPrimitive("text"))
                if (replyToId != null) put("reply_to_id", JsonPrimitive(replyToId))
                put("idempotency_key", JsonPrimitive(operationId))
            }
            apiService.sendMessage(conversationId, body).isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "Failed to sync message: ${e.message}", e)
            false
        }
    }

    /**
     * Read bytes from a local file path or content:// URI.
     */
    private fun readFileBytes(path: String): ByteArray? {
        return try {
            if (path.startsWith("content://")) {
                // A null stream from the content resolver yields null, just like a missing file.
                appContext.contentResolver.openInputStream(Uri.parse(path))?.use { it.readBytes() }
            } else {
                val file = File(path)
                // A file that does not exist gives null; read errors are caught below and also
                // give null.
                if (file.exists()) file.readBytes() else null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read file: $path", e)
            null
        }
    }

    /**
     * Parse a JSON array string of club IDs (e.g. "[1,2,3]") into a RequestBody
     * of comma-separated values.
     */
    private fun parseClubIds(clubIdsJson: String): RequestBody? {
        return try {
            val json = Json { ignoreUnknownKeys = true }
            // A JSON array such as [1,2,3] parses here, and the jsonPrimitive call on the next
            // line throws; a plain list such as 1,2,3 is not valid JSON and throws at this line.
            val array = json.parseToJsonElement(clubIdsJson)
            // A JSON array is not a primitive and throws here, falling through to the handling below
            array.jsonPrimitive.content
            // Input that parses as a single JSON value, such as 5, reaches this point and yields
            // null, so no club IDs are sent.
            null
        } catch (e: Exception) {
            // clubIdsJson may be a plain comma-separated string like "1,2,3"
            try {
                // Strips the brackets and keeps the inner text as it is. For example, "[1, 2]"
                // becomes "1, 2" with the space kept, and "[]" becomes blank and returns null.
                val cleaned = clubIdsJson.trim().removePrefix("[").removeSuffix("]").trim()
                if (cleaned.isBlank()) return null
                cleaned.toRequestBody("text/plain".toMediaType())
            } catch (e: Exception) {
                null
            }
        }
    }
}
