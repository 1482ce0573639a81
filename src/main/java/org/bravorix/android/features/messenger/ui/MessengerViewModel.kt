/*
 * Holds the messenger screen's state: the conversation list, the open conversation's messages, the
 * reply target, send and loading flags, GIF results and an error string, each exposed as a
 * read-only StateFlow over a private or internal MutableStateFlow. Reads go cache first: rows from
 * the conversation and message DAOs are shown, then replaced by the repository's network result,
 * which is written back to the cache. loadMessages sets currentConversationId, which the reconnect
 * collector, reactToMessage and the five-second poll use to know which conversation to refresh.
 * Text sent offline, or failing with ApiError.Network, shows at once as a pending message with a
 * negative id and is queued as a pending operation for later sync. Photos, voice notes, GIFs and
 * locations are refused while offline.
 */
package org.bravorix.android.features.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.bravorix.android.core.database.dao.ConversationDao
import org.bravorix.android.core.database.dao.MessageDao
import org.bravorix.android.core.database.dao.PendingOperationDao
import org.bravorix.android.core.database.entity.CachedConversationEntity
import org.bravorix.android.core.database.entity.CachedMessageEntity
import org.bravorix.android.core.database.entity.PendingOperationEntity
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.core.sync.ConnectivityObserver
import org.bravorix.android.core.util.LocationHelper
import org.bravorix.android.features.messenger.data.GifResult
import org.bravorix.android.features.messenger.data.MessengerRepository
import org.bravorix.android.features.messenger.data.model.Conversation
import org.bravorix.android.features.messenger.data.model.ConversationMember
import org.bravorix.android.features.messenger.data.model.MessengerMessage

@HiltViewModel
class MessengerViewModel @Inject constructor(
    internal val repository: MessengerRepository,
    private val tokenManager: TokenManager,
    private val conversationDao: ConversationDao,
    private val messageDao: MessageDao,
    private val connectivityObserver: ConnectivityObserver,
    private val pendingOperationDao: PendingOperationDao
) : ViewModel() {

    /**
     * Read from the token manager on every access rather than stored, so it follows whatever user
     * id the token manager holds at that moment.
     */
    val currentUserId: Int get() = tokenManager.userId

    // -- State flows --

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    /**
     * Every write to this list sorts by createdAt as a string, with null mapped to "" so undated
     * messages sort first; for ISO-8601 timestamps such as Instant.toString() output, this string
     * order matches time order.
     */
    internal val _messages = MutableStateFlow<List<MessengerMessage>>(emptyList())
    val messages: StateFlow<List<MessengerMessage>> = _messages.asStateFlow()

    private val _availableMembers = MutableStateFlow<List<ConversationMember>>(emptyList())
    val availableMembers: StateFlow<List<ConversationMember>> = _availableMembers.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMembers = MutableStateFlow(false)
    val isLoadingMembers: StateFlow<Boolean> = _isLoadingMembers.asStateFlow()

    private val _replyingTo = MutableStateFlow<MessengerMessage?>(null)
    val replyingTo: StateFlow<MessengerMessage?> = _replyingTo.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // -- GIF search state --

    private val _gifResults = MutableStateFlow<List<GifResult>>(emptyList())
    val gifResults: StateFlow<List<GifResult>> = _gifResults.asStateFlow()

    private val _isSearchingGifs = MutableStateFlow(false)
    val isSearchingGifs: StateFlow<Boolean> = _isSearchingGifs.asStateFlow()

    // -- Offline mode --

    private val jsonParser = Json { ignoreUnknownKeys = true }

    // -- Polling job --

    private var pollingJob: Job? = null
    /**
     * Set by loadMessages and never cleared in this class; stopPolling leaves it set, so a later
     * reconnect still refreshes that conversation.
     */
    internal var currentConversationId: Int? = null

    /**
     * loadConversations runs once on creation, then the collector below runs for the ViewModel's
     * lifetime inside viewModelScope.
     */
    init {
        loadConversations()

        // Reload data whenever connectivity is restored
        viewModelScope.launch {
            connectivityObserver.reconnectEvent.collect {
                // Reload the current conversation to pick up any newly synced messages
                currentConversationId?.let { convId ->
                    val result = repository.getMessages(convId)
                    if (result.isSuccess) {
                        val fetchedMessages = result.getOrThrow().sortedBy { it.createdAt ?: "" }
                        // Another conversation opened during the fetch keeps its own messages.
                        if (currentConversationId == convId) _messages.value = fetchedMessages
                        // The cache is written for convId even if another conversation is now
                        // open, since the fetched rows still belong to convId.
                        cacheMessages(convId, fetchedMessages)
                    }
                }
                // Also refresh conversation list
                loadConversations()
            }
        }
    }

    // -----------------------------------------------------------------------
    // Actions
    // -----------------------------------------------------------------------

    fun loadConversations() {
        // The loading flag stays true for the whole coroutine; each return path below sets it back
        // to false.
        viewModelScope.launch {
            _isLoading.value = true

            // Show cached data first if we don't have data yet
            if (_conversations.value.isEmpty()) {
                // The cache is read only while the list is empty, so refreshing an already filled
                // list never briefly shows older cached rows.
                val cached = loadCachedConversations()
                if (cached.isNotEmpty()) {
                    _conversations.value = cached
                }
            }

            // When offline the coroutine ends with whatever the cache supplied and the network
            // list is not requested.
            if (!connectivityObserver.currentlyConnected()) {
                // Offline: use cache only
                _isLoading.value = false
                return@launch
            }

            val result = repository.getConversations()
            // On failure the list keeps its current value, cached or earlier, and no error is
            // published.
            result.onSuccess { conversations ->
                _conversations.value = conversations
                // cacheConversations replaces the whole cached table with this list.
                cacheConversations(conversations)
            }
            _isLoading.value = false
        }
    }

    fun loadMessages(conversationId: Int) {
        // Set synchronously, before the coroutine starts, so the poll and other callers see the
        // new conversation at once.
        currentConversationId = conversationId
        viewModelScope.launch {
            _isLoading.value = true

            // Show cached data first; with nothing cached the list starts empty, not with the
            // previous conversation's messages.
            val cached = loadCachedMessages(conversationId)
            // Assigned even when the cache is empty, which clears the previous conversation's
            // messages before the network fetch.
            _messages.value = cached.sortedBy { it.createdAt ?: "" }

            if (!connectivityObserver.currentlyConnected()) {
                // Offline: cache only, no polling
                _isLoading.value = false
                return@launch
            }

            val result = repository.getMessages(conversationId)
            result.onSuccess { fetchedMessages ->
                _messages.value = fetchedMessages.sortedBy { it.createdAt ?: "" }
                // Caches the sorted list just assigned rather than the raw response.
                cacheMessages(conversationId, _messages.value)
            }
            _isLoading.value = false
            // markRead runs after the fetch whether it succeeded or not, and its result is
            // ignored.
            repository.markRead(conversationId)
        }
        // Connectivity is checked at call time, outside the coroutine, so polling can start before
        // the cached load above finishes; when offline no poll starts until loadMessages is called
        // again.
        if (connectivityObserver.currentlyConnected()) {
            startPolling(conversationId)
        }
    }

    fun sendMessage(conversationId: Int, content: String) {
        // Captured before launching so the reply target at the moment of sending is used even if
        // it is cleared or changed before the coroutine runs.
        val replyId = _replyingTo.value?.id

        viewModelScope.launch {
            // Check if we're online before attempting to send
            if (!connectivityObserver.currentlyConnected()) {
                // Offline: queue the message locally
                val pendingMsg = createPendingMessage(conversationId, content, replyId)
                // The placeholder is appended and the list re-sorted; its createdAt is the current
                // instant from createPendingMessage.
                _messages.value = (_messages.value + pendingMsg).sortedBy { it.createdAt ?: "" }

                // Queue in pending_operations for sync when reconnected
                queuePendingMessage(conversationId, content, replyId, pendingMsg.id)

                _replyingTo.value = null
                return@launch
            }

            val result = repository.sendMessage(conversationId, content, replyToId = replyId)
            // Removing any message with the same id first keeps a copy already delivered by the
            // poll from appearing twice.
            result.onSuccess { message ->
                _messages.value = (_messages.value.filterNot { it.id == message.id } + message).sortedBy { it.createdAt ?: "" }
            }
            // Only ApiError.Network leads to the offline queue; any other failure is shown through
            // error and the text is not kept.
            result.onFailure { e ->
                if (e is ApiError.Network) {
                    // Network failure: fall back to the offline queue
                    val pendingMsg = createPendingMessage(conversationId, content, replyId)
                    _messages.value = (_messages.value + pendingMsg).sortedBy { it.createdAt ?: "" }
                    queuePendingMessage(conversationId, content, replyId, pendingMsg.id)
                } else {
                    _error.value = e.message
                }
            }
            // Cleared on success and on failure alike, so a failed send also drops the reply
            // target.
            _replyingTo.value = null
        }
    }

    /**
     * Builds the local placeholder for a queued text. The id is the negated current time in
     * milliseconds modulo Int.MAX_VALUE, so it lies between -(Int.MAX_VALUE - 1) and 0; for
     * example 4,294,967,300 ms gives 4,294,967,300 - 2 × 2,147,483,647 = 6 and so id -6. sender
     * and replyTo are null and isPending is true.
     */
    private fun createPendingMessage(conversationId: Int, content: String, replyToId: Int?): MessengerMessage {
        return MessengerMessage(
            id = -(System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
            conversationId = conversationId,
            sender = null,
            messageType = "text",
            content = content,
            mediaUrl = null,
            replyToId = replyToId,
            replyTo = null,
            isDeleted = false,
            createdAt = Instant.now().toString(),
            reactions = emptyMap(),
            isPending = true
        )
    }

    private suspend fun queuePendingMessage(conversationId: Int, content: String, replyToId: Int?, localId: Int) {
        // JSON string literal, quoted and fully escaped
        val escaped = JsonPrimitive(content).toString()
        // For conversation 7, content hi, no reply and local id -6 the payload is
        // {"conversation_id":7,"content":"hi","local_id":-6}; reply_to_id is left out entirely
        // when there is no reply.
        val payload = buildString {
            append("{\"conversation_id\":$conversationId,\"content\":$escaped")
            if (replyToId != null) append(",\"reply_to_id\":$replyToId")
            append(",\"local_id\":$localId}")
        }
        val op = PendingOperationEntity(
            id = UUID.randomUUID().toString(),
            operationType = "message",
            payload = payload,
            createdAt = System.currentTimeMillis()
        )
        // The row is inserted before enqueueSync is requested so that the sync run can find it.
        pendingOperationDao.insert(op)
        connectivityObserver.enqueueSync()
    }

    fun sendPhoto(conversationId: Int, imageUri: Uri, context: Context) {
        // The offline check runs before launching, so the error is set synchronously and isSending
        // is never raised.
        if (!connectivityObserver.currentlyConnected()) {
            _error.value = "Cannot send photos offline"
            return
        }
        viewModelScope.launch {
            _isSending.value = true
            // Unlike sendMessage, the reply target is read inside the coroutine, when it starts
            // running.
            val replyId = _replyingTo.value?.id

            // Upload the media file
            val uploadResult = repository.uploadMedia(conversationId, imageUri, context)
            // The message is sent only after the upload succeeds, with the upload's returned value
            // as mediaUrl; a failed upload sends nothing.
            uploadResult.onSuccess { uploadResponse ->
                // Send a message referencing the uploaded media
                val result = repository.sendMessage(
                    conversationId = conversationId,
                    messageType = "photo",
                    mediaUrl = uploadResponse,
                    replyToId = replyId
                )
                result.onSuccess { message ->
                    _messages.value = (_messages.value.filterNot { it.id == message.id } + message).sortedBy { it.createdAt ?: "" }
                }
                result.onFailure { e ->
                    _error.value = "Failed to send photo: ${e.message}"
                }
            }
            uploadResult.onFailure { e ->
                _error.value = "Failed to upload photo: ${e.message}"
            }

            // Both flags are reset on every path, including upload or send failure, so the reply
            // target is dropped after a failed attempt.
            _replyingTo.value = null
            _isSending.value = false
        }
    }

    fun sendVoiceNote(conversationId: Int, audioFile: File) {
        if (!connectivityObserver.currentlyConnected()) {
            _error.value = "Cannot send voice notes offline"
            return
        }
        viewModelScope.launch {
            _isSending.value = true
            val replyId = _replyingTo.value?.id

            // Upload the audio file
            val uploadResult = repository.uploadMediaFile(conversationId, audioFile, "audio/mp4")
            // Same two-step flow as sendPhoto: upload first, then a "voice" message pointing at
            // the returned value.
            uploadResult.onSuccess { uploadResponse ->
                // Send a message referencing the uploaded audio
                val result = repository.sendMessage(
                    conversationId = conversationId,
                    messageType = "voice",
                    mediaUrl = uploadResponse,
                    replyToId = replyId
                )
                result.onSuccess { message ->
                    _messages.value = (_messages.value.filterNot { it.id == message.id } + message).sortedBy { it.createdAt ?: "" }
                }
                result.onFailure { e ->
                    _error.value = "Failed to send voice note: ${e.message}"
                }
            }
            uploadResult.onFailure { e ->
                _error.value = "Failed to upload voice note: ${e.message}"
            }

            _replyingTo.value = null
            _isSending.value = false
        }
    }

    // -----------------------------------------------------------------------
    // GIF actions
    // -----------------------------------------------------------------------

    fun searchGifs(query: String) {
        viewModelScope.launch {
            _isSearchingGifs.value = true
            val result = repository.searchGifs(query)
            result.onSuccess { results ->
                _gifResults.value = results
            }
            // Any failure empties the list rather than keeping earlier results. With overlapping
            // searches, whichever coroutine finishes last sets the list and the flag.
            result.onFailure {
                _gifResults.value = emptyList()
            }
            _isSearchingGifs.value = false
        }
    }

    fun clearGifResults() {
        _gifResults.value = emptyList()
    }

    fun sendGif(conversationId: Int, gifUrl: String) {
        if (!connectivityObserver.currentlyConnected()) {
            _error.value = "Cannot send GIFs offline"
            return
        }
        // A GIF needs no upload; the given URL is sent directly as mediaUrl.
        viewModelScope.launch {
            _isSending.value = true
            val replyId = _replyingTo.value?.id

            // GIFs are sent with the URL as mediaUrl
            val result = repository.sendMessage(
                conversationId = conversationId,
                messageType = "gif",
                mediaUrl = gifUrl,
                replyToId = replyId
            )
            result.onSuccess { message ->
                _messages.value = (_messages.value.filterNot { it.id == message.id } + message).sortedBy { it.createdAt ?: "" }
            }
            result.onFailure { e ->
                _error.value = "Failed to send GIF: ${e.message}"
            }

            _replyingTo.value = null
            // GIF results are cleared after the attempt whether the send succeeded or failed.
            _gifResults.value = emptyList()
            _isSending.value = false
        }
    }

    // -----------------------------------------------------------------------
    // Location action
    // -----------------------------------------------------------------------

    fun sendLocation(conversationId: Int, context: Context) {
        if (!connectivityObserver.currentlyConnected()) {
            _error.value = "Cannot share location offline"
            return
        }
        viewModelScope.launch {
            _isSending.value = true

            // A null location means no fix was obtained; this path resets isSending itself because
            // it returns before the shared cleanup at the end.
            val location = LocationHelper.getCurrentLocation(context)
            if (location == null) {
                _error.value = "Could not get location. Check permissions."
                _isSending.value = false
                return@launch
            }

            val lat = location.latitude
            val lng = location.longitude

            // Reverse geocode to get a readable name (best effort)
            val locationName = LocationHelper.reverseGeocode(context, lat, lng)
            // Text content is the coordinates rounded to four decimals; latitude 51.50735 and
            // longitude -0.12776 give "51.5074, -0.1278".
            val content = "%.4f, %.4f".format(lat, lng)

            // Full-precision coordinates go into mediaMetadata, separate from the rounded text.
            val metadata = buildJsonObject {
                put("latitude", JsonPrimitive(lat))
                put("longitude", JsonPrimitive(lng))
                if (locationName != null) {
                    put("name", JsonPrimitive(locationName))
                }
            }

            // The reply target is read after the location and geocoding calls, so a reply chosen
            // while waiting is included.
            val replyId = _replyingTo.value?.id
            val result = repository.sendMessage(
                conversationId = conversationId,
                content = content,
                messageType = "location",
                replyToId = replyId,
                mediaMetadata = metadata
            )
            result.onSuccess { message ->
                _messages.value = (_messages.value.filterNot { it.id == message.id } + message).sortedBy { it.createdAt ?: "" }
            }
            result.onFailure { e ->
                _error.value = "Failed to send location: ${e.message}"
            }

            _replyingTo.value = null
            _isSending.value = false
        }
    }

    // -----------------------------------------------------------------------
    // Reply / react / delete
    // -----------------------------------------------------------------------

    fun setReplyingTo(message: MessengerMessage?) {
        // Passing null clears the reply, the same as clearReply.
        _replyingTo.value = message
    }

    fun clearReply() {
        _replyingTo.value = null
    }

    fun reactToMessage(messageId: Int, emoji: String) {
        viewModelScope.launch {
            // The reaction call's result is ignored; messages are re-fetched either way.
            repository.reactToMessage(messageId, emoji)

            // Re-fetch messages to update reactions
            val conversationId = currentConversationId ?: return@launch
            val result = repository.getMessages(conversationId)
            // Replaces the whole list, unlike the poll's last-id and size check, so a reaction
            // change shows even though ids and count stay the same. The cache is not rewritten
            // here.
            result.onSuccess { fetchedMessages ->
                _messages.value = fetchedMessages.sortedBy { it.createdAt ?: "" }
            }
        }
    }

    fun deleteMessage(messageId: Int) {
        viewModelScope.launch {
            val result = repository.deleteMessage(messageId)
            // Only the in-memory list changes: the message stays in place with content nulled and
            // isDeleted set, while the cached row keeps its old content until the next
            // cacheMessages call for this conversation.
            result.onSuccess {
                // Mark as deleted in the local list
                _messages.value = _messages.value.map { msg ->
                    if (msg.id == messageId) {
                        msg.copy(isDeleted = true, content = null)
                    } else {
                        msg
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Conversation creation
    // -----------------------------------------------------------------------

    /**
     * Create a conversation with [userId].
     * On success the returned [Conversation] id is forwarded to [onCreated]
     * and the conversation list is refreshed.
     */
    fun createConversation(userId: Int, onCreated: (Int) -> Unit) {
        viewModelScope.launch {
            val result = repository.createConversation(userId)
            // loadConversations launches its own coroutine, so onCreated runs without waiting for
            // the refreshed list.
            result.onSuccess { conversation ->
                loadConversations()
                onCreated(conversation.id)
            }
        }
    }

    /** Mutes or unmutes a conversation's notifications; the list row follows on success. */
    fun muteConversation(conversationId: Int, muted: Boolean) {
        viewModelScope.launch {
            // Only the matching row in memory is updated; the conversation cache is rewritten only
            // by the next successful loadConversations.
            repository.muteConversation(conversationId, muted).onSuccess {
                _conversations.value = _conversations.value.map { if (it.id == conversationId) it.copy(muted = muted) else it }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Available members (for new conversation picker)
    // -----------------------------------------------------------------------

    fun loadAvailableMembers() {
        // On failure the previous member list is kept and no error is published.
        viewModelScope.launch {
            _isLoadingMembers.value = true
            val result = repository.getAvailableMembers()
            result.onSuccess { members ->
                _availableMembers.value = members
            }
            _isLoadingMembers.value = false
        }
    }

    fun clearError() {
        _error.value = null
    }

    // -----------------------------------------------------------------------
    // Polling (every 5 seconds)
    // -----------------------------------------------------------------------

    private fun startPolling(conversationId: Int) {
        // Cancelling first keeps at most one poll running, so opening another conversation stops
        // polling the old one.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // Loops until cancelled by stopPolling, another startPolling, onCleared or the scope
            // itself; delay is the point where cancellation takes effect.
            while (true) {
                delay(5000L)
                // An offline tick only skips this fetch; the loop keeps waiting and tries again
                // five seconds later.
                if (!connectivityObserver.currentlyConnected()) continue // skip poll when offline
                val result = repository.getMessages(conversationId)
                result.onSuccess { fetchedMessages ->
                    val sorted = fetchedMessages.sortedBy { it.createdAt ?: "" }
                    // Only update if there are new messages (compare last ID and count)
                    val currentLast = _messages.value.lastOrNull()?.id
                    val fetchedLast = sorted.lastOrNull()?.id
                    // Replaces the list only when the last id or the size differs: with 10 local
                    // messages ending in id 42, a fetch of 11 ending in 43 replaces it, while a
                    // fetch of 10 ending in 42 does not. Poll results are not written to the
                    // cache.
                    if (currentLast != fetchedLast || sorted.size != _messages.value.size) {
                        _messages.value = sorted
                    }
                }
            }
        }
    }

    fun stopPolling() {
        // Leaves currentConversationId set, so reconnect refreshes and reactions still target the
        // last opened conversation.
        pollingJob?.cancel()
    }

    override fun onCleared() {
        super.onCleared()
        pollingJob?.cancel()
    }

    // -----------------------------------------------------------------------
    // Offline cache operations
    // -----------------------------------------------------------------------

    private suspend fun loadCachedConversations(): List<Conversation> {
        return try {
            conversationDao.getAllConversations().mapNotNull { entity ->
                try {
                    // Each row's jsonData is parsed on its own; a row that fails to parse or is
                    // not a JSON object becomes null and is dropped by mapNotNull, while a failure
                    // of the DAO call itself yields an empty list.
                    val jsonElement = jsonParser.parseToJsonElement(entity.jsonData)
                    (jsonElement as? JsonObject)?.let { Conversation.fromJson(it) }
                } catch (_: Exception) {
                    null
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private suspend fun cacheConversations(conversations: List<Conversation>) {
        try {
            val entities = conversations.map { conv ->
                CachedConversationEntity(
                    conversationId = conv.id,
                    jsonData = serializeConversation(conv)
                )
            }
            // Clearing before inserting replaces the whole table, so conversations missing from
            // the new list leave the cache, and an empty list leaves it empty.
            conversationDao.clearAll()
            conversationDao.insertAll(entities)
        } catch (_: Exception) {
            // Cache write failure is non-fatal
        }
    }

    private suspend fun loadCachedMessages(conversationId: Int): List<MessengerMessage> {
        return try {
            // Rows that fail to parse are skipped the same way as in loadCachedConversations.
            messageDao.getMessagesByConversation(conversationId, 50).mapNotNull { entity ->
                try {
                    val jsonElement = jsonParser.parseToJsonElement(entity.jsonData)
                    (jsonElement as? JsonObject)?.let { MessengerMessage.fromJson(it) }
                } catch (_: Exception) {
                    null
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Replaces this conversation's cached rows with the given list and leaves other conversations'
     * rows untouched. Each row is stored under the conversationId argument, not under
     * msg.conversationId.
     */
    internal suspend fun cacheMessages(conversationId: Int, messages: List<MessengerMessage>) {
        try {
            val entities = messages.map { msg ->
                CachedMessageEntity(
                    messageId = msg.id,
                    conversationId = conversationId,
                    jsonData = serializeMessage(msg)
                )
            }
            messageDao.deleteByConversation(conversationId)
            messageDao.insertAll(entities)
        } catch (_: Exception) {
            // Cache write failure is non-fatal
        }
    }

    /**
     * Builds the snake_case JSON stored in jsonData; nullable fields are written as explicit JSON
     * null rather than left out.
     */
    private fun serializeConversation(conv: Conversation): String {
        return buildJsonObject {
            put("id", JsonPrimitive(conv.id))
            put("type", JsonPrimitive(conv.type))
            put("name", conv.name?.let { JsonPrimitive(it) } ?: JsonNull)
            put("avatar_url", conv.avatarUrl?.let { JsonPrimitive(it) } ?: JsonNull)
            put("last_message_at", conv.lastMessageAt?.let { JsonPrimitive(it) } ?: JsonNull)
            put("last_message_preview", conv.lastMessagePreview?.let { JsonPrimitive(it) } ?: JsonNull)
            put("unread_count", JsonPrimitive(conv.unreadCount))
            put("muted", JsonPrimitive(conv.muted))
            // Each member becomes an object with the same eight fields that serializeMessage
            // writes for a sender.
            put("members", kotlinx.serialization.json.buildJsonArray {
                conv.members.forEach { m ->
                    add(buildJsonObject {
                        put("id", JsonPrimitive(m.id))
                        put("username", JsonPrimitive(m.username))
                        put("first_name", m.firstName?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("last_name", m.lastName?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("profile_picture", m.profilePicture?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("strava_profile_picture", m.stravaProfilePicture?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("google_picture", m.googlePicture?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("role", m.role?.let { JsonPrimitive(it) } ?: JsonNull)
                    })
                }
            })
        }.toString()
    }

    private fun serializeMessage(msg: MessengerMessage): String {
        return buildJsonObject {
            put("id", JsonPrimitive(msg.id))
            put("conversation_id", JsonPrimitive(msg.conversationId))
            put("message_type", JsonPrimitive(msg.messageType))
            put("content", msg.content?.let { JsonPrimitive(it) } ?: JsonNull)
            put("media_url", msg.mediaUrl?.let { JsonPrimitive(it) } ?: JsonNull)
            put("reply_to_id", msg.replyToId?.let { JsonPrimitive(it) } ?: JsonNull)
            put("is_deleted", JsonPrimitive(msg.isDeleted))
            put("created_at", msg.createdAt?.let { JsonPrimitive(it) } ?: JsonNull)
            // Pending placeholders have no sender, so for them sender is written as JSON null.
            if (msg.sender != null) {
                put("sender", buildJsonObject {
                    put("id", JsonPrimitive(msg.sender.id))
                    put("username", JsonPrimitive(msg.sender.username))
                    put("first_name", msg.sender.firstName?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("last_name", msg.sender.lastName?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("profile_picture", msg.sender.profilePicture?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("strava_profile_picture", msg.sender.stravaProfilePicture?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("google_picture", msg.sender.googlePicture?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("role", msg.sender.role?.let { JsonPrimitive(it) } ?: JsonNull)
                })
            } else {
                put("sender", JsonNull)
            }
            // reply_to holds only id, content, message type and sender name from the reply
            // summary.
            if (msg.replyTo != null) {
                put("reply_to", buildJsonObject {
                    put("id", JsonPrimitive(msg.replyTo.id))
                    put("content", msg.replyTo.content?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("message_type", JsonPrimitive(msg.replyTo.messageType))
                    put("sender_name", msg.replyTo.senderName?.let { JsonPrimitive(it) } ?: JsonNull)
                })
            } else {
                put("reply_to", JsonNull)
            }
            // Reactions are always written as an empty object, whatever msg.reactions holds.
            put("reactions", buildJsonObject { })
        }.toString()
    }
}
