/*
 * Wraps the messenger endpoints of ApiService in suspend calls that return Result values instead
 * of throwing. Each call builds a JSON or multipart body, awaits the response, and turns a
 * successful body into model objects through their fromJson factories. A non-2xx status becomes
 * ApiError.Http with the status code and raw error text. Any exception thrown during a call
 * becomes ApiError.Network, including the one raised when a successful response has no body. The
 * only state is the injected ApiService and nothing is cached, so calls need no particular order
 * and each one goes to the network.
 */
package org.bravorix.android.features.messenger.data

import android.content.Context
import android.net.Uri
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.buildJsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull
import org.bravorix.android.features.messenger.data.model.Conversation
import org.bravorix.android.features.messenger.data.model.ConversationMember
import org.bravorix.android.features.messenger.data.model.MessengerMessage

@Singleton
class MessengerRepository @Inject constructor(private val api: ApiService) {

    /**
     * A missing "conversations" key or a non-array value gives an empty list, not a failure, and
     * array elements that are not JSON objects are skipped.
     */
    suspend fun getConversations(): Result<List<Conversation>> = try {
        val resp = api.getConversations()
        if (resp.isSuccessful) {
            // If a successful response has a null body, the !! throws here and the catch below
            // reports it as ApiError.Network; every method in this class uses the same pattern.
            val root = resp.body()!!
            Result.success(
                root.arrayOrNull("conversations")
                    ?.mapNotNull { (it as? JsonObject)?.let { obj -> Conversation.fromJson(obj) } }
                    ?: emptyList()
            )
        } else {
            // The error body is read fully as a string and may be null when the server sent none.
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    /**
     * The before value is passed to api.getMessages unchanged; it is null unless the caller
     * supplies one.
     */
    suspend fun getMessages(
        conversationId: Int,
        before: String? = null,
    ): Result<List<MessengerMessage>> = try {
        // Parsing follows getConversations, but reads the "messages" array and builds
        // MessengerMessage items.
        val resp = api.getMessages(conversationId, before)
        if (resp.isSuccessful) {
            val root = resp.body()!!
            Result.success(
                root.arrayOrNull("messages")
                    ?.mapNotNull { (it as? JsonObject)?.let { obj -> MessengerMessage.fromJson(obj) } }
                    ?: emptyList()
            )
        } else {
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    /**
     * Only message_type is always sent, and it is "text" unless the caller overrides it.
     */
    suspend fun sendMessage(
        conversationId: Int,
        content: String? = null,
        messageType: String = "text",
        mediaUrl: String? = null,
        replyToId: Int? = null,
        mediaMetadata: JsonObject? = null,
    ): Result<MessengerMessage> = try {
        // Optional fields are only sent when present
        val pairs = mutableListOf<Pair<String, Any?>>("message_type" to messageType)
        if (content != null) pairs.add("content" to content)
        if (mediaUrl != null) pairs.add("media_url" to mediaUrl)
        if (replyToId != null) pairs.add("reply_to_id" to replyToId)
        if (mediaMetadata != null) pairs.add("media_metadata" to mediaMetadata)
        // For example, content "hi" with no other arguments gives two pairs, message_type=text and
        // content=hi, so the body holds only those two keys.
        val body = buildJsonObject(*pairs.toTypedArray())
        val resp = api.sendMessage(conversationId, body)
        if (resp.isSuccessful) {
            val json = resp.body()!!
            // Accepts a reply wrapped as {"message": {...}} or the message fields at the top
            // level.
            val msgJson = json.objectOrNull("message") ?: json
            Result.success(MessengerMessage.fromJson(msgJson))
        } else {
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun uploadMedia(
        conversationId: Int,
        imageUri: Uri,
        context: Context,
    ): Result<String> {
        return try {
            // A null stream makes the elvis return straight out of the function with a failure, so
            // the catch is skipped; otherwise the whole file is read into memory and the stream is
            // closed.
            val bytes = context.contentResolver.openInputStream(imageUri)?.use { it.readBytes() }
                ?: return Result.failure(ApiError.Network(Exception("Cannot read file")))
            // A resolver with no type for the Uri falls back to image/jpeg.
            val mimeType = context.contentResolver.getType(imageUri) ?: "image/jpeg"
            // toMediaType throws on a malformed type string, and that is reported as
            // ApiError.Network by the catch.
            val mediaType = mimeType.toMediaType()
            // Any other type maps to ".jpg", so "image/gif" is uploaded as photo.jpg while the
            // part still carries the image/gif media type.
            val ext = when (mimeType) {
                "image/png" -> ".png"
                "image/webp" -> ".webp"
                else -> ".jpg"
            }
            // The multipart field is "image", and the file name is photo plus the chosen
            // extension.
            val part = MultipartBody.Part.createFormData(
                "image",
                "photo$ext",
                bytes.toRequestBody(mediaType),
            )
            val resp = api.messengerUploadMedia(conversationId, part)
            if (resp.isSuccessful) {
                val json = resp.body()!!
                // A 2xx reply with no media_url string is still treated as a failure.
                val url = json.stringOrNull("media_url")
                if (url == null) {
                    Result.failure(ApiError.Network(Exception("No media_url in response")))
                } else {
                    Result.success(url)
                }
            } else {
                Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }
    }

    suspend fun uploadMediaFile(
        conversationId: Int,
        file: File,
        mimeType: String,
    ): Result<String> = try {
        // The whole file is loaded into memory, and a missing or unreadable file throws into the
        // catch.
        val bytes = file.readBytes()
        val mediaType = mimeType.toMediaType()
        // Voice notes default to .m4a unless the type is clearly ogg
        val ext = when {
            mimeType.contains("mp4") || mimeType.contains("m4a") -> ".m4a"
            mimeType.contains("ogg") -> ".ogg"
            else -> ".m4a"
        }
        // Uses the same endpoint and "image" field as uploadMedia, but the file name is voice.m4a
        // or voice.ogg.
        val part = MultipartBody.Part.createFormData(
            "image",
            "voice$ext",
            bytes.toRequestBody(mediaType),
        )
        val resp = api.messengerUploadMedia(conversationId, part)
        if (resp.isSuccessful) {
            val json = resp.body()!!
            val url = json.stringOrNull("media_url")
            if (url == null) {
                Result.failure(ApiError.Network(Exception("No media_url in response")))
            } else {
                Result.success(url)
            }
        } else {
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun createConversation(userId: Int): Result<Conversation> = try {
        val body = buildJsonObject("user_id" to userId)
        val resp = api.createConversation(body)
        if (resp.isSuccessful) {
            val json = resp.body()!!
            // Accepts either a {"conversation": {...}} wrapper or a bare conversation object.
            val convObj = json.objectOrNull("conversation") ?: json
            Result.success(Conversation.fromJson(convObj))
        } else {
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    /**
     * The response status is not read, so any call that returns counts as success and only an
     * exception gives a failure.
     */
    suspend fun markRead(conversationId: Int): Result<Unit> = try {
        api.markConversationRead(conversationId)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    /**
     * As in markRead, only an exception makes this fail, whatever status the server returns.
     */
    suspend fun reactToMessage(messageId: Int, emoji: String): Result<Unit> = try {
        val body = buildJsonObject("emoji" to emoji)
        api.reactToMessage(messageId, body)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun deleteMessage(messageId: Int): Result<Unit> = try {
        // Unlike markRead and reactToMessage, this call maps a non-2xx status to ApiError.Http.
        val resp = api.deleteMessage(messageId)
        if (resp.isSuccessful) {
            Result.success(Unit)
        } else {
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    /**
     * Members come from the "members" array, and elements that are not objects are skipped.
     */
    suspend fun getAvailableMembers(): Result<List<ConversationMember>> = try {
        val resp = api.getMessengerMembers()
        if (resp.isSuccessful) {
            Result.success(
                resp.body()!!.arrayOrNull("members")
                    ?.mapNotNull { (it as? JsonObject)?.let { obj -> ConversationMember.fromJson(obj) } }
                    ?: emptyList()
            )
        } else {
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    /**
     * As in markRead, the status is not checked, and the flag is sent as {"muted": true|false}.
     */
    suspend fun muteConversation(conversationId: Int, muted: Boolean): Result<Unit> = try {
        val body = buildJsonObject("muted" to muted)
        api.muteConversation(conversationId, body)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    // Any failure is reported as zero unread messages
    suspend fun getUnreadCount(): Result<Int> = try {
        val resp = api.getUnreadCount()
        if (resp.isSuccessful) {
            val json = resp.body()!!
            // A successful reply with no integer unread_count also yields 0.
            Result.success(json.intOrNull("unread_count") ?: 0)
        } else {
            Result.success(0)
        }
    } catch (e: Exception) {
        Result.success(0)
    }

    /**
     * limit defaults to 20 and is passed to the server as given.
     */
    suspend fun searchGifs(query: String, limit: Int = 20): Result<List<GifResult>> = try {
        val resp = api.searchGifs(query, limit)
        if (resp.isSuccessful) {
            val root = resp.body()!!
            Result.success(
                root.arrayOrNull("gifs")
                    ?.mapNotNull { item ->
                        val obj = item as? JsonObject ?: return@mapNotNull null
                        val gifUrl = obj.stringOrNull("gif_url") ?: return@mapNotNull null
                        val thumbUrl = obj.stringOrNull("thumb_url") ?: return@mapNotNull null
                        // When title, width or height are missing, they default to "", 200 and
                        // 200.
                        GifResult(
                            gifUrl,
                            thumbUrl,
                            obj.stringOrNull("title") ?: "",
                            obj.intOrNull("width") ?: 200,
                            obj.intOrNull("height") ?: 200,
                        )
                    }
                    ?: emptyList()
            )
        } else {
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }
}
