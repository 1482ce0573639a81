/*
 * Connects the AI coach feature to the backend and keeps a local copy of sessions and messages for
 * offline reads. Each network method calls ApiService and wraps the outcome in kotlin.Result. A
 * non-2xx reply becomes ApiError.Http with the error body text, and any thrown exception becomes
 * ApiError.Network. Session and message fetches also write JSON strings through AiCacheDao, and
 * the getCached* readers parse them back. Cache failures are swallowed, so a network result is
 * returned whether or not caching worked. Chat replies are not fetched here but streamed through
 * SseClient as a Flow of SseEvent.
 */
package org.bravorix.android.features.aicoach.data

import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import org.bravorix.android.core.database.dao.AiCacheDao
import org.bravorix.android.core.database.entity.CachedAiMessageEntity
import org.bravorix.android.core.database.entity.CachedAiSessionEntity
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.network.SseClient
import org.bravorix.android.core.network.SseEvent
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull
import org.bravorix.android.features.aicoach.data.model.AiChatSession
import org.bravorix.android.features.aicoach.data.model.ChatMessage
import org.bravorix.android.features.aicoach.data.model.MemoryFact
import org.bravorix.android.features.aicoach.data.model.MessageRole
import org.bravorix.android.features.aicoach.data.model.WorkoutDraft

/**
 * A single shared instance with only constructor-injected vals and no mutable fields. All state it
 * touches lives on the server or behind AiCacheDao.
 */
@Singleton
class AiCoachRepository @Inject constructor(
    private val api: ApiService,
    private val sseClient: SseClient,
    private val aiCacheDao: AiCacheDao
) {
    // ── Cache Serialization ─────────────────────────────────────────────────

    private fun serializeSession(session: AiChatSession): String {
        // Writes snake_case keys so deserializeSession can feed the string to the same
        // AiChatSession.fromJson used for server replies. The session's messages are not included;
        // they are cached separately by cacheSessionMessages.
        return JsonObject(buildMap<String, JsonElement> {
            put("id", JsonPrimitive(session.id))
            // Instants are stored via toString, and a null field becomes JsonNull rather than a
            // missing key.
            put("started_at", session.startedAt?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
            put("last_activity_at", session.lastActivityAt?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
            put("ended_at", session.endedAt?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
            put("summary", session.summary?.let { JsonPrimitive(it) } ?: JsonNull)
            put("message_count", JsonPrimitive(session.messageCount))
            put("is_active", JsonPrimitive(session.isActive))
            // A null keyDecisions list is stored as an empty array, so the cache does not
            // distinguish null from empty.
            put("key_decisions", JsonArray(session.keyDecisions?.map { JsonPrimitive(it) } ?: emptyList()))
        }).toString()
    }

    /**
     * Any parse error or exception from fromJson yields null, which the readers' mapNotNull drops.
     * One corrupted row is skipped instead of failing the whole list.
     */
    private fun deserializeSession(jsonData: String): AiChatSession? {
        return try {
            val obj = Json.parseToJsonElement(jsonData).jsonObject
            AiChatSession.fromJson(obj)
        } catch (e: Exception) {
            null
        }
    }

    private fun serializeMessage(msg: ChatMessage): String {
        return JsonObject(buildMap<String, JsonElement> {
            put("id", JsonPrimitive(msg.id))
            // This when has no else branch, so it must cover every MessageRole, and a new role
            // needs a string mapping here.
            put("role", JsonPrimitive(when (msg.role) {
                MessageRole.USER -> "user"
                MessageRole.ASSISTANT -> "assistant"
                MessageRole.SYSTEM -> "system"
            }))
            put("content", msg.content?.let { JsonPrimitive(it) } ?: JsonNull)
            // The timestamp is non-null and stored as its toString form.
            put("timestamp", JsonPrimitive(msg.timestamp.toString()))
        }).toString()
    }

    private fun deserializeMessage(jsonData: String): ChatMessage? {
        return try {
            val obj = Json.parseToJsonElement(jsonData).jsonObject
            ChatMessage.fromJson(obj)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Turns each session into one row keyed by its id. Unlike cacheSessionMessages it issues no
     * delete, so rows for sessions missing from this list stay in the cache.
     */
    suspend fun cacheSessions(sessions: List<AiChatSession>) {
        try {
            val entities = sessions.map { session ->
                CachedAiSessionEntity(
                    sessionId = session.id,
                    jsonData = serializeSession(session)
                )
            }
            aiCacheDao.insertSessions(entities)
        } catch (e: Exception) {
            // Silently ignore cache write failures
        }
    }

    suspend fun cacheSessionMessages(sessionId: Int, messages: List<ChatMessage>) {
        try {
            // Clears the session's old rows first, so messages gone from the server do not linger.
            // If the insert then fails, the exception is swallowed and the session is left with no
            // cached messages.
            aiCacheDao.deleteSessionMessages(sessionId)
            val entities = messages.map { msg ->
                CachedAiMessageEntity(
                    messageId = msg.id,
                    sessionId = sessionId,
                    jsonData = serializeMessage(msg)
                )
            }
            aiCacheDao.insertMessages(entities)
        } catch (e: Exception) {
            // Silently ignore cache write failures
        }
    }

    /**
     * Returns sessions in the order the DAO gives them. A read failure and an empty cache both
     * return an empty list.
     */
    suspend fun getCachedSessions(): List<AiChatSession> {
        return try {
            aiCacheDao.getAllSessions().mapNotNull { deserializeSession(it.jsonData) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getCachedSessionMessages(sessionId: Int): List<ChatMessage> {
        return try {
            aiCacheDao.getMessagesBySession(sessionId).mapNotNull { deserializeMessage(it.jsonData) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * find takes the first row flagged active in DAO order. That is why getCurrentSession and
     * closeSession rewrite stale rows with isActive = false.
     */
    suspend fun getCachedCurrentSession(): AiChatSession? {
        return try {
            aiCacheDao.getAllSessions()
                .mapNotNull { deserializeSession(it.jsonData) }
                .find { it.isActive }
        } catch (e: Exception) {
            null
        }
    }

    fun streamChat(
        message: String,
        responseStyle: String,
        attachments: List<Map<String, String>>? = null
    ): Flow<SseEvent> {
        // Builds the request body, for example
        // {"message":"hi","response_style":"short","timezone":"Europe/Berlin"}, with the zone ID
        // taken from the device default.
        val body = buildJsonObject {
            put("message", JsonPrimitive(message))
            put("response_style", JsonPrimitive(responseStyle))
            put("timezone", JsonPrimitive(TimeZone.getDefault().id))
            // The attachments key is omitted when the list is null or empty. Otherwise
            // listOf(mapOf("type" to "image", "url" to "u")) becomes [{"type":"image","url":"u"}],
            // with every value sent as a JSON string.
            if (!attachments.isNullOrEmpty()) {
                put("attachments", JsonArray(attachments.map { attachment ->
                    JsonObject(attachment.mapValues { JsonPrimitive(it.value) })
                }))
            }
        }
        return sseClient.streamChat(body)
    }

    suspend fun uploadVoiceForTranscription(audioFile: java.io.File): kotlin.Result<String> {
        return try {
            // Sends the file as multipart field "audio" under its own file name with media type
            // audio/m4a.
            val part = okhttp3.MultipartBody.Part.createFormData(
                "audio", audioFile.name,
                audioFile.asRequestBody("audio/m4a".toMediaType())
            )
            val response = api.uploadVoiceNote(part)
            if (response.isSuccessful) {
                val obj = response.body()!!
                // Takes "transcript", falls back to "text", then to "". A success with an empty
                // string therefore means neither key was present.
                val transcript = obj.stringOrNull("transcript") ?: obj.stringOrNull("text") ?: ""
                kotlin.Result.success(transcript)
            } else {
                kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            // Catches I/O errors and any other exception in the block, including a 2xx reply with
            // no body, and reports it as ApiError.Network.
            kotlin.Result.failure(ApiError.Network(e))
        }
    }

    suspend fun getSessions(): kotlin.Result<List<AiChatSession>> {
        return try {
            val response = api.getAiSessions()
            if (!response.isSuccessful) return kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            val obj = response.body()!!
            // Entries in "sessions" that are not JSON objects are skipped. A missing or non-array
            // "sessions" key gives an empty list, which is still cached and returned as success.
            val sessions = obj.arrayOrNull("sessions")?.mapNotNull { it as? JsonObject }
                ?.mapNotNull { AiChatSession.fromJson(it) } ?: emptyList()
            // Cache the sessions
            try { cacheSessions(sessions) } catch (_: Exception) {}
            kotlin.Result.success(sessions)
        } catch (e: Exception) {
            kotlin.Result.failure(ApiError.Network(e))
        }
    }

    suspend fun getCurrentSession(): kotlin.Result<AiChatSession?> {
        return try {
            val response = api.getCurrentAiSession()
            if (!response.isSuccessful) return kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            val obj = response.body()!!
            // A reply without a "session" object yields null, meaning there is no current session.
            val session = obj.objectOrNull("session")?.let { AiChatSession.fromJson(it) }
            // Cache the session data
            try {
                // With no current session on the server, no cached one is current either.
                if (session == null) cacheSessions(getCachedSessions().filter { it.isActive }.map { it.copy(isActive = false) })
                // The current session replaces its cached row. Its messages are cached only when
                // the reply carries them, so a null messages list leaves earlier cached messages
                // in place.
                session?.let {
                    cacheSessions(listOf(it))
                    it.messages?.let { msgs -> cacheSessionMessages(it.id, msgs) }
                }
            } catch (_: Exception) {}
            // Caching errors were swallowed above, so the server's answer is returned even if the
            // cache write failed.
            kotlin.Result.success(session)
        } catch (e: Exception) {
            kotlin.Result.failure(ApiError.Network(e))
        }
    }

    suspend fun getSession(id: Int): kotlin.Result<AiChatSession> {
        return try {
            val response = api.getAiSession(id)
            if (!response.isSuccessful) return kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            val obj = response.body()!!
            // Accepts both a wrapped {"session":{...}} reply and a bare session object.
            val sessionObj = obj.objectOrNull("session") ?: obj
            val session = AiChatSession.fromJson(sessionObj)
            // Cache the session and its messages
            try {
                // Unlike getCurrentSession, the session returned here is not necessarily the
                // active one, and its cached row takes whatever isActive value the server sent.
                cacheSessions(listOf(session))
                session.messages?.let { msgs -> cacheSessionMessages(session.id, msgs) }
            } catch (_: Exception) {}
            kotlin.Result.success(session)
        } catch (e: Exception) {
            kotlin.Result.failure(ApiError.Network(e))
        }
    }

    suspend fun createNewSession(): kotlin.Result<Int> {
        return try {
            val response = api.createNewAiSession()
            if (response.isSuccessful) {
                val obj = response.body()!!
                // Reads "session_id", then "id", and falls back to 0 when neither is an integer.
                val sessionId = obj.intOrNull("session_id") ?: obj.intOrNull("id") ?: 0
                kotlin.Result.success(sessionId)
            } else {
                kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            kotlin.Result.failure(ApiError.Network(e))
        }
    }

    suspend fun closeSession(id: Int): kotlin.Result<String> {
        return try {
            val response = api.closeAiSession(id)
            if (response.isSuccessful) {
                val obj = response.body()
                // The body is optional here, and "Session closed" is used when it or its "message"
                // key is missing.
                val message = obj?.stringOrNull("message") ?: "Session closed"
                // The cached copy is closed too, so offline it is no longer taken as the current one.
                cacheSessions(getCachedSessions().filter { it.id == id }.map { it.copy(isActive = false) })
                kotlin.Result.success(message)
            } else {
                kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            kotlin.Result.failure(ApiError.Network(e))
        }
    }

    /**
     * Fetches the full history without naming a session. The result is cached only when the caller
     * passes currentSessionId.
     */
    suspend fun getHistory(currentSessionId: Int? = null): kotlin.Result<List<ChatMessage>> {
        return try {
            val response = api.getAiHistory()
            if (!response.isSuccessful) return kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            val obj = response.body()!!
            val messages = obj.arrayOrNull("messages")?.mapNotNull { it as? JsonObject }
                ?.mapNotNull { ChatMessage.fromJson(it) } ?: emptyList()
            // Cache the messages if we have a session ID
            if (currentSessionId != null) {
                // This replaces that session's cached messages with the whole history list. For
                // example, 40 history messages overwrite the 12 previously cached for session 7.
                try { cacheSessionMessages(currentSessionId, messages) } catch (_: Exception) {}
            }
            kotlin.Result.success(messages)
        } catch (e: Exception) {
            kotlin.Result.failure(ApiError.Network(e))
        }
    }

    suspend fun approveDraft(draftId: String): kotlin.Result<Unit> {
        return try {
            val response = api.approveDraft(draftId)
            if (response.isSuccessful) kotlin.Result.success(Unit)
            else {
                // A missing error body becomes "" so the substring checks below can run without
                // null handling.
                val errorBody = response.errorBody()?.string() ?: ""
                android.util.Log.e("AiCoach", "approveDraft error: ${response.code()} $errorBody")
                // The codes are matched as substrings of the raw body, and CALENDAR_CONFLICT is
                // tested first. A body containing both maps to CalendarConflict, and a body
                // containing neither keeps the HTTP code and body text.
                val error = when {
                    errorBody.contains("CALENDAR_CONFLICT") ->
                        ApiError.CalendarConflict("Calendar changed. Please ask the coach to create a new plan.")
                    errorBody.contains("DRAFT_EXPIRED") ->
                        ApiError.DraftExpired("Draft expired. Please ask the coach again.")
                    else -> ApiError.Http(response.code(), errorBody)
                }
                kotlin.Result.failure(error)
            }
        } catch (e: Exception) {
            kotlin.Result.failure(ApiError.Network(e))
        }
    }

    suspend fun rejectDraft(draftId: String): kotlin.Result<Unit> {
        return try {
            // Any 2xx reply counts as success, and the response body is ignored.
            val response = api.rejectDraft(draftId)
            if (response.isSuccessful) kotlin.Result.success(Unit)
            else kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) { kotlin.Result.failure(ApiError.Network(e)) }
    }

    suspend fun getMemoryFacts(): kotlin.Result<List<MemoryFact>> {
        return try {
            val response = api.getMemoryFacts()
            if (response.isSuccessful) {
                // Parsed like the sessions list: non-object entries in "facts" are skipped, and a
                // missing key gives an empty list. Facts are not cached.
                val facts = response.body()!!
                    .arrayOrNull("facts")?.mapNotNull { it as? JsonObject }
                    ?.mapNotNull { MemoryFact.fromJson(it) } ?: emptyList()
                kotlin.Result.success(facts)
            } else kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) { kotlin.Result.failure(ApiError.Network(e)) }
    }

    suspend fun confirmMemoryFact(id: Int): kotlin.Result<Unit> {
        return try {
            // Memory fact actions take the fact's integer id, succeed on any 2xx, and touch no
            // cache. The caller must refetch with getMemoryFacts to see the change.
            val response = api.confirmMemoryFact(id)
            if (response.isSuccessful) kotlin.Result.success(Unit)
            else kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) { kotlin.Result.failure(ApiError.Network(e)) }
    }

    suspend fun rejectMemoryFact(id: Int): kotlin.Result<Unit> {
        return try {
            val response = api.rejectMemoryFact(id)
            if (response.isSuccessful) kotlin.Result.success(Unit)
            else kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) { kotlin.Result.failure(ApiError.Network(e)) }
    }

    suspend fun deleteMemoryFact(id: Int): kotlin.Result<Unit> {
        return try {
            val response = api.deleteMemoryFact(id)
            if (response.isSuccessful) kotlin.Result.success(Unit)
            else kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) { kotlin.Result.failure(ApiError.Network(e)) }
    }

    suspend fun correctMemoryFact(id: Int, correctedText: String): kotlin.Result<Unit> {
        return try {
            // Sends the replacement text as {"corrected_fact": correctedText}.
            val body = buildJsonObject {
                put("corrected_fact", JsonPrimitive(correctedText))
            }
            val response = api.correctMemoryFact(id, body)
            if (response.isSuccessful) kotlin.Result.success(Unit)
            else kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) { kotlin.Result.failure(ApiError.Network(e)) }
    }

    suspend fun deleteAllMemoryFacts(): kotlin.Result<Unit> {
        return try {
            // Issues one server call with no id, and no local list is cleared here.
            val response = api.deleteAllMemoryFacts()
            if (response.isSuccessful) kotlin.Result.success(Unit)
            else kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) { kotlin.Result.failure(ApiError.Network(e)) }
    }

    suspend fun explainDraft(draftId: String): kotlin.Result<String> {
        return try {
            // The draft id goes in the JSON body as "draft_id" rather than in the path, unlike
            // approveDraft and rejectDraft.
            val body = buildJsonObject {
                put("draft_id", JsonPrimitive(draftId))
            }
            val response = api.explainRecommendation(body)
            if (response.isSuccessful) {
                // A 2xx reply without an "explanation" string still succeeds, with a fixed
                // placeholder text.
                val explanation = response.body()!!.stringOrNull("explanation") ?: "No explanation available."
                kotlin.Result.success(explanation)
            } else kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) { kotlin.Result.failure(ApiError.Network(e)) }
    }

    suspend fun getPendingDrafts(): kotlin.Result<List<WorkoutDraft>> {
        return try {
            val response = api.getPendingDrafts()
            if (response.isSuccessful) {
                // Non-object entries in "drafts" are dropped, and a missing key yields an empty
                // list. Drafts are not cached, so an offline call fails with ApiError.Network.
                val drafts = response.body()!!
                    .arrayOrNull("drafts")?.mapNotNull { it as? JsonObject }
                    ?.mapNotNull { WorkoutDraft.fromJson(it) } ?: emptyList()
                kotlin.Result.success(drafts)
            } else kotlin.Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) { kotlin.Result.failure(ApiError.Network(e)) }
    }
}
