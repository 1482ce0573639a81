/*
 * Runs the AI coach chat screen: it keeps messages, reply streaming status, tool calls, thinking
 * steps, workout drafts, memory facts and the session list as state flows that the UI collects.
 * sendMessage adds the user's message and an empty assistant placeholder, then collects
 * repository.streamChat and passes each event to handleSseEvent, which edits the placeholder and
 * the side lists by id. When the stream ends, a finally block resets streaming state and caches
 * the messages. The session loaders show cached data first and go to the network only when
 * connected. A single timer job raises the timeout level while a reply is silent, and every
 * incoming event restarts it.
 */
package org.bravorix.android.features.aicoach.ui

import android.util.Base64
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import java.io.File

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.bravorix.android.core.datastore.PreferencesManager
import org.bravorix.android.core.sync.ConnectivityObserver
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull
import org.bravorix.android.features.aicoach.data.AiCoachRepository
import org.bravorix.android.features.aicoach.data.model.AiChatSession
import org.bravorix.android.features.aicoach.data.model.ChatAttachment
import org.bravorix.android.features.aicoach.data.model.ChatMessage
import org.bravorix.android.features.aicoach.data.model.MemoryFact
import org.bravorix.android.features.aicoach.data.model.MessageRole
import org.bravorix.android.features.aicoach.data.model.ThinkingStep
import org.bravorix.android.features.aicoach.data.model.ToolCallInfo
import org.bravorix.android.features.aicoach.data.model.WorkoutDraft

/**
 * Every piece of state is a private MutableStateFlow with a read-only view. The exceptions are
 * _pendingDrafts, _error and repository, which are internal, so other code in the same module can
 * write to them. Construction starts loading at once.
 */
@HiltViewModel
class AiCoachViewModel @Inject constructor(
    internal val repository: AiCoachRepository,
    private val preferencesManager: PreferencesManager,
    private val connectivityObserver: ConnectivityObserver
) : ViewModel() {

    // ========================================================================
    // State
    // ========================================================================

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    /**
     * The list is never changed in place. Each update builds a new list and assigns it, so
     * collectors see a new value. The streaming assistant message is found by its id.
     */
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _isStreaming = MutableStateFlow(false)
    /**
     * Set true by sendMessage. It turns false on a done or error event, in cancelStream, or in the
     * stream's finally block. While true it blocks new sends and lets the timer raise the timeout
     * level.
     */
    val isStreaming: StateFlow<Boolean> = _isStreaming.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _currentSessionId = MutableStateFlow<Int?>(null)
    /**
     * Stays null until a session is loaded from cache or network, created, or named by a "session"
     * event. The finally block caches under this id, and loadCurrentSession passes it to
     * getHistory.
     */
    val currentSessionId: StateFlow<Int?> = _currentSessionId.asStateFlow()

    private val _activeToolCalls = MutableStateFlow<List<ToolCallInfo>>(emptyList())
    /**
     * Cleared when each message is sent. Entries are added on tool_call_started or tool_call_start
     * and marked complete by matching call_id.
     */
    val activeToolCalls: StateFlow<List<ToolCallInfo>> = _activeToolCalls.asStateFlow()

    private val _thinkingSteps = MutableStateFlow<List<ThinkingStep>>(emptyList())
    /**
     * A step is linked to a tool call through toolCallId, so tool_call_finished can complete both
     * lists together.
     */
    val thinkingSteps: StateFlow<List<ThinkingStep>> = _thinkingSteps.asStateFlow()

    internal val _pendingDrafts = MutableStateFlow<List<WorkoutDraft>>(emptyList())
    val pendingDrafts: StateFlow<List<WorkoutDraft>> = _pendingDrafts.asStateFlow()

    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Pending image attachment
    private val _attachedImagePreview = MutableStateFlow<ByteArray?>(null)
    val attachedImagePreview: StateFlow<ByteArray?> = _attachedImagePreview.asStateFlow()

    // Stream state
    private var streamJob: Job? = null
    /**
     * Holds the placeholder id of the newest sendMessage. An older stream's finally block compares
     * against it to see whether a newer reply has taken over.
     */
    private var currentAssistantId: String? = null

    // Timeout tracking
    private val _timeoutLevel = MutableStateFlow(TimeoutLevel.NONE)
    /**
     * Rises through NONE, STILL_WORKING, TAKING_LONG and CANCEL_OFFERED as the timer runs. It
     * returns to NONE on every event and when the stream ends.
     */
    val timeoutLevel: StateFlow<TimeoutLevel> = _timeoutLevel.asStateFlow()

    /**
     * Only the job stored here is tracked. startTimeoutTimer cancels it before launching the next
     * one.
     */
    private var timeoutJob: Job? = null
    private val _statusText = MutableStateFlow<String?>(null)
    /**
     * Filled from "status" events and cleared when a message is sent, when the stream is
     * cancelled, or by the current stream's finally block.
     */
    val statusText: StateFlow<String?> = _statusText.asStateFlow()

    // Memory facts
    private val _memoryFacts = MutableStateFlow<List<MemoryFact>>(emptyList())
    val memoryFacts: StateFlow<List<MemoryFact>> = _memoryFacts.asStateFlow()

    private val _pendingFactsCount = MutableStateFlow(0)
    /**
     * Always derived by counting facts whose isPending is true, taken either from a fresh
     * repository list or from the local _memoryFacts.
     */
    val pendingFactsCount: StateFlow<Int> = _pendingFactsCount.asStateFlow()

    private val _isLoadingFacts = MutableStateFlow(false)
    val isLoadingFacts: StateFlow<Boolean> = _isLoadingFacts.asStateFlow()

    // Draft explanations
    private val _draftExplanations = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Keyed by draft id. A failed request stores fallback text, so once a key is present its
     * request has finished either way.
     */
    val draftExplanations: StateFlow<Map<String, String>> = _draftExplanations.asStateFlow()

    private val _explainingDraftId = MutableStateFlow<String?>(null)
    /**
     * Holds a single id. If two explanation requests overlap, the first to finish sets it back to
     * null while the other is still loading.
     */
    val explainingDraftId: StateFlow<String?> = _explainingDraftId.asStateFlow()

    // Suggestions
    private val _suggestions = MutableStateFlow<List<String>>(emptyList())
    /**
     * Holds at most two entries, as the "suggestions" event trims the list to two.
     */
    val suggestions: StateFlow<List<String>> = _suggestions.asStateFlow()

    // Sessions
    private val _sessions = MutableStateFlow<List<AiChatSession>>(emptyList())
    val sessions: StateFlow<List<AiChatSession>> = _sessions.asStateFlow()

    private val _isLoadingSessions = MutableStateFlow(false)
    val isLoadingSessions: StateFlow<Boolean> = _isLoadingSessions.asStateFlow()

    // Consent from DataStore
    val consentAccepted: StateFlow<Boolean> = preferencesManager.aiConsentAccepted
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // Response style from DataStore
    val responseStyle: StateFlow<String> = preferencesManager.responseStyle
        .stateIn(viewModelScope, SharingStarted.Eagerly, "pogacar_calm_pro")

    /**
     * Both loads start at construction, and the reconnect listener runs for the whole life of
     * viewModelScope.
     */
    init {
        loadCurrentSession()
        refreshPendingFactsCount()
        // Reload the current session whenever connectivity comes back
        viewModelScope.launch {
            // Each reconnect starts a new loadCurrentSession. It can overlap with a load that is
            // still running, and whichever finishes last writes the state.
            connectivityObserver.reconnectEvent.collect {
                loadCurrentSession()
            }
        }
    }

    // ========================================================================
    // Consent
    // ========================================================================

    fun acceptConsent() {
        // Only writes the preference. consentAccepted changes later, when the preference flow
        // emits.
        viewModelScope.launch {
            preferencesManager.setAiConsent(true)
        }
    }

    // ========================================================================
    // Session management
    // ========================================================================

    internal fun loadCurrentSession() {
        // Works in this order: cache, offline exit, network, history fallback, pending drafts.
        // Each step may overwrite what the step before it set.
        viewModelScope.launch {
            _isLoading.value = true

            // Try cache first
            if (_messages.value.isEmpty()) {
                // Cache is read only while no messages are shown, so a reconnect reload does not
                // replace live messages with the cached copy.
                val cachedSession = repository.getCachedCurrentSession()
                if (cachedSession != null) {
                    _currentSessionId.value = cachedSession.id
                    val cachedMessages = repository.getCachedSessionMessages(cachedSession.id)
                    // An empty cache leaves the current list as it is and keeps the cached session
                    // id.
                    if (cachedMessages.isNotEmpty()) {
                        _messages.value = cachedMessages
                    }
                }
            }

            // If offline, stop here with cached data
            if (!connectivityObserver.currentlyConnected()) {
                // isLoading must be cleared on this early return as well, or the loading indicator
                // would stay on.
                _isLoading.value = false
                return@launch
            }

            // Fetch from network
            val result = repository.getCurrentSession()
            // A successful call with a null session changes nothing. A non-null session replaces
            // the whole message list with the server's copy, or with an empty list if it has none.
            result.onSuccess { session ->
                if (session != null) {
                    _currentSessionId.value = session.id
                    _messages.value = session.messages ?: emptyList()
                }
            }
            // History is tried only when the network call failed and nothing is shown. It uses the
            // session id from cache, which may be null.
            if (result.exceptionOrNull() != null && _messages.value.isEmpty()) {
                // Fallback to history
                val historyResult = repository.getHistory(_currentSessionId.value)
                historyResult.onSuccess { history ->
                    _messages.value = history
                }
            }
            // Drafts offered by an earlier reply stay pending on the server until approved or rejected.
            repository.getPendingDrafts().onSuccess { _pendingDrafts.value = it }

            // Pending drafts are fetched even after the session fetch failed. If this call also
            // fails, the old drafts stay.
            _isLoading.value = false
        }
    }

    /**
     * The session id is taken from cache only when that session has cached messages. Otherwise it
     * waits for the network, and a network failure leaves the previous session's id and messages
     * in place.
     */
    fun loadSession(sessionId: Int) {
        viewModelScope.launch {
            _isLoading.value = true

            // Show cached messages immediately
            val cachedMessages = repository.getCachedSessionMessages(sessionId)
            if (cachedMessages.isNotEmpty()) {
                _currentSessionId.value = sessionId
                _messages.value = cachedMessages
            }

            // Skip network if offline
            if (!connectivityObserver.currentlyConnected()) {
                _isLoading.value = false
                return@launch
            }

            // On success the drafts, thinking steps and tool calls are cleared, because they
            // belong to the session shown before.
            val result = repository.getSession(sessionId)
            result.onSuccess { session ->
                _currentSessionId.value = session.id
                _messages.value = session.messages ?: emptyList()
                _pendingDrafts.value = emptyList()
                _thinkingSteps.value = emptyList()
                _activeToolCalls.value = emptyList()
            }
            _isLoading.value = false
        }
    }

    /**
     * If creation fails, the old session and messages stay and no error is set; only isLoading is
     * reset.
     */
    fun createNewSession() {
        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.createNewSession()
            result.onSuccess { id ->
                _currentSessionId.value = id
                _messages.value = emptyList()
                _activeToolCalls.value = emptyList()
                _thinkingSteps.value = emptyList()
                _pendingDrafts.value = emptyList()
                _error.value = null
            }
            _isLoading.value = false
        }
    }

    // ========================================================================
    // Streaming chat
    // ========================================================================

    fun sendMessage(text: String) {
        // Blank text or a reply already streaming makes this return without a trace. The offline
        // check below also drops the text without adding a message.
        if (text.isBlank() || _isStreaming.value) return

        // Guard: don't start a stream if offline
        if (!connectivityObserver.currentlyConnected()) return

        // Add user message locally
        val userMsg = ChatMessage(role = MessageRole.USER, content = text)
        // Appending the user message and the placeholder separately gives two emissions, each with
        // a new list.
        _messages.value = _messages.value + userMsg

        // Add empty assistant message that will be filled by streaming
        val assistantMsg = ChatMessage(role = MessageRole.ASSISTANT, content = "", isStreaming = true)
        _messages.value = _messages.value + assistantMsg
        // The id is captured in a local, so this stream's events and its finally block always
        // target this placeholder, even after currentAssistantId moves to a newer message.
        val assistantId = assistantMsg.id
        currentAssistantId = assistantId

        // Clears each per-reply list and indicator before the request starts, so nothing from the
        // previous reply is shown.
        _isStreaming.value = true
        _activeToolCalls.value = emptyList()
        _thinkingSteps.value = emptyList()
        _suggestions.value = emptyList()
        _error.value = null
        _timeoutLevel.value = TimeoutLevel.NONE
        _statusText.value = null

        // Start timeout tracking
        startTimeoutTimer()

        // An attached image is sent as a one-item list of a map with type "image" and the base64
        // data. With no image the list is null.
        val attachments = pendingImageBase64?.let {
            listOf(mapOf("type" to "image", "data" to it))
        }

        // Stored so that cancelStream can cancel the request that is collecting.
        streamJob = viewModelScope.launch {
            try {
                // responseStyle.value is read once, so a style change made during the reply
                // applies from the next message.
                repository.streamChat(text, responseStyle = responseStyle.value, attachments = attachments)
                    .collect { event ->
                        handleSseEvent(event.type, event.data, assistantId)
                    }
            } catch (e: Exception) {
                // A cancelled reply (cancelStream) ends quietly: whatever the cancelled call threw
                // (the cancellation, or the closed socket), its cancellation goes on up.
                ensureActive()
                // Only surface the error if still online; a lost connection stops gracefully
                if (connectivityObserver.currentlyConnected()) {
                    // A failure while offline leaves _error untouched. The error text may be null
                    // if the exception has no message.
                    _error.value = e.message
                }
            } finally {
                // Mark stream complete
                _messages.value = _messages.value.map { msg ->
                    if (msg.id == assistantId) msg.copy(isStreaming = false) else msg
                }
                // After a done or error event a new message may already stream; its state stays.
                if (currentAssistantId == assistantId) {
                    // Runs only while this placeholder is still current. For example, if a done
                    // event on reply A lets the user send B before A's flow closes, A's finally
                    // block sees B's id and leaves B's streaming state and image alone.
                    _isStreaming.value = false
                    _timeoutLevel.value = TimeoutLevel.NONE
                    _statusText.value = null
                    // Stops the escalation timer once the reply is over.
                    timeoutJob?.cancel()
                    currentAssistantId = null
                    // The image is dropped only here, so an attachment goes out with exactly one
                    // message and stays attached if sending returned early.
                    pendingImageBase64 = null
                    _attachedImagePreview.value = null
                }

                // Cache messages for offline use after stream completes
                _currentSessionId.value?.let { sessionId ->
                    try {
                        // A cache failure is swallowed, so it cannot stop the rest of the finally
                        // block from running.
                        repository.cacheSessionMessages(sessionId, _messages.value)
                    } catch (_: Exception) { /* non-blocking */ }
                }
            }
        }
    }

    // ========================================================================
    // Voice input
    // ========================================================================

    fun sendVoiceMessage(audioFile: File) {
        // The connection is checked here before uploading. sendMessage checks it again after
        // transcription.
        if (!connectivityObserver.currentlyConnected()) return

        viewModelScope.launch {
            // A blank transcript is dropped without a message. A non-blank one still goes through
            // sendMessage's guards, so it is ignored if a reply is streaming at that moment.
            val result = repository.uploadVoiceForTranscription(audioFile)
            result.onSuccess { text ->
                if (text.isNotBlank()) {
                    sendMessage(text)
                }
            }
            // On failure the error text includes the exception message and no chat message is
            // added.
            result.onFailure { e ->
                _error.value = "Voice transcription failed: ${e.message}"
            }
        }
    }

    // ========================================================================
    // Image input
    // ========================================================================

    private var pendingImageBase64: String? = null

    fun attachImage(imageData: ByteArray) {
        // NO_WRAP keeps the base64 text on one line. A second attach replaces the first image.
        pendingImageBase64 = Base64.encodeToString(imageData, Base64.NO_WRAP)
        _attachedImagePreview.value = imageData
    }

    /**
     * Clears both the encoded copy and the preview, so the next message is sent without an image.
     */
    fun clearAttachedImage() {
        pendingImageBase64 = null
        _attachedImagePreview.value = null
    }

    // ========================================================================
    // Timeout tracking
    // ========================================================================

    private fun startTimeoutTimer() {
        // Cancelling first keeps one timer running. Because each event restarts it, the thresholds
        // count from the last event; events arriving every four seconds keep the level at NONE.
        timeoutJob?.cancel()
        timeoutJob = viewModelScope.launch {
            // The delays add up, so the checks fall at 5, 15 and 30 seconds. Each check reads
            // isStreaming, which means a reply that has ended stops raising the level.
            delay(5_000L) // 5 seconds
            if (_isStreaming.value) {
                _timeoutLevel.value = TimeoutLevel.STILL_WORKING
            }
            delay(10_000L) // 15 seconds total
            if (_isStreaming.value) {
                _timeoutLevel.value = TimeoutLevel.TAKING_LONG
            }
            delay(15_000L) // 30 seconds total
            if (_isStreaming.value) {
                _timeoutLevel.value = TimeoutLevel.CANCEL_OFFERED
            }
        }
    }

    private fun appendChunk(chunk: String, assistantId: String) {
        // Rebuilds the list with only the placeholder changed, treating null content as empty. For
        // example, content "Hel" plus chunk "lo" gives "Hello".
        _messages.value = _messages.value.map { msg ->
            if (msg.id == assistantId) {
                msg.copy(content = (msg.content ?: "") + chunk)
            } else msg
        }
    }

    // ========================================================================
    // SSE event handling
    // ========================================================================

    internal fun handleSseEvent(type: String, data: JsonObject, assistantId: String) {
        // Reset timeout on any event
        _timeoutLevel.value = TimeoutLevel.NONE
        // The timer restarts for every event, including unknown types. The done and error branches
        // then cancel it.
        startTimeoutTimer()

        // Event types with no branch do nothing beyond resetting the timer.
        when (type) {
            "session" -> {
                // Setting the id during the stream means the finally block caches the messages
                // under the server's session.
                data.intOrNull("session_id")?.let { _currentSessionId.value = it }
            }

            "chunk", "text_chunk" -> {
                // The text is read from "text", then from "content". If both are missing, return
                // leaves the whole handler and nothing is appended.
                val chunk = data.stringOrNull("text") ?: data.stringOrNull("content") ?: return
                appendChunk(chunk, assistantId)
            }

            "status" -> {
                val status = data.stringOrNull("message") ?: data.stringOrNull("status")
                val toolName = data.stringOrNull("tool")
                // When a tool name is present, it takes precedence over the message text.
                _statusText.value = if (toolName != null) "Using $toolName..." else status
            }

            "thinking_start" -> {
                // A thinking event without text is ignored. The tool_call_id is optional.
                val text = data.stringOrNull("thinking") ?: return
                val toolCallId = data.stringOrNull("tool_call_id")
                _thinkingSteps.value = _thinkingSteps.value + ThinkingStep(text = text, toolCallId = toolCallId)
            }

            "tool_call_started", "tool_call_start" -> {
                // An event without call_id is ignored, and a missing tool name becomes "unknown".
                // A repeated call_id adds a second entry, and the finish event then marks both.
                val toolCallId = data.stringOrNull("call_id") ?: return
                val tool = data.stringOrNull("tool") ?: "unknown"
                _activeToolCalls.value = _activeToolCalls.value + ToolCallInfo(id = toolCallId, tool = tool)
            }

            "tool_call_finished" -> {
                val toolCallId = data.stringOrNull("call_id") ?: return
                val durationMs = data.intOrNull("duration_ms")
                // If the event has no success field, the call counts as successful.
                val success = data.boolOrDefault("success", true)
                _activeToolCalls.value = _activeToolCalls.value.map {
                    if (it.id == toolCallId) it.copy(isComplete = true, durationMs = durationMs, success = success)
                    else it
                }
                // Thinking steps are completed by the same call id, but only the duration is
                // copied to them, not the success flag.
                _thinkingSteps.value = _thinkingSteps.value.map {
                    if (it.toolCallId == toolCallId) it.copy(isComplete = true, durationMs = durationMs)
                    else it
                }
            }

            "chart" -> {
                // A chart without image data is ignored. The image is attached as PNG to the
                // placeholder, with the activity name as the file name.
                val base64Image = data.stringOrNull("data") ?: return
                val chartType = data.stringOrNull("chart_type") ?: ""
                val activityName = data.stringOrNull("activity_name") ?: ""
                _messages.value = _messages.value.map { msg ->
                    if (msg.id == assistantId && msg.role == MessageRole.ASSISTANT) {
                        val attachment = ChatAttachment(
                            type = "chart",
                            data = base64Image,
                            fileName = activityName,
                            mimeType = "image/png"
                        )
                        msg.copy(attachments = (msg.attachments ?: emptyList()) + attachment)
                    } else msg
                }
            }

            "draft" -> {
                // The draft is read from a nested "draft" object when present, otherwise from the
                // whole payload. It is appended without checking for duplicate ids.
                val draftJson = data.objectOrNull("draft") ?: data
                val draft = WorkoutDraft.fromJson(draftJson)
                _pendingDrafts.value = _pendingDrafts.value + draft
            }

            "done" -> {
                // Clearing isStreaming here lets the user send again before the flow closes.
                // currentAssistantId is left as it is, so the finally block still tidies up if no
                // new message starts.
                _messages.value = _messages.value.map { msg ->
                    if (msg.id == assistantId) msg.copy(isStreaming = false) else msg
                }
                _isStreaming.value = false
                _timeoutLevel.value = TimeoutLevel.NONE
                timeoutJob?.cancel()
            }

            "error" -> {
                // The error text is read from "message", then "error", then a fixed fallback.
                val message = data.stringOrNull("message") ?: data.stringOrNull("error") ?: "Stream error"
                _error.value = message
                _isStreaming.value = false
                _timeoutLevel.value = TimeoutLevel.NONE
                timeoutJob?.cancel()
            }

            "memory_fact" -> {
                // Only triggers a fresh count from the repository; the fact itself is not read
                // from this event.
                refreshPendingFactsCount()
            }

            "suggestions" -> {
                // Blank entries are removed. An element that is not a JSON primitive makes
                // jsonPrimitive throw, and that exception goes up through collect into
                // sendMessage's catch.
                val items = data.arrayOrNull("suggestions")
                    ?.map { it.jsonPrimitive.content }
                    ?.filter { it.isNotBlank() }
                    ?: emptyList()
                // For example, ["a", "", "b", "c"] becomes ["a", "b"].
                _suggestions.value = items.take(2)
            }
        }
    }

    // ========================================================================
    // Cancel
    // ========================================================================

    fun cancelStream() {
        // The cancelled job's catch rethrows through ensureActive, so no error is shown. Its
        // finally block still marks the placeholder done and clears the image, while these lines
        // reset the indicators right away.
        streamJob?.cancel()
        timeoutJob?.cancel()
        _isStreaming.value = false
        _timeoutLevel.value = TimeoutLevel.NONE
        _statusText.value = null
        // Partial response is kept (already streamed content is in messages)
    }

    // ========================================================================
    // Draft approve/reject
    // ========================================================================

    fun approveDraft(draftId: String) {
        // Drafts are removed from the list before the server answers. On failure the draft comes
        // back and an error is shown.
        viewModelScope.launch {
            // Optimistic: remove from pending immediately
            val removed = _pendingDrafts.value.find { it.id == draftId }
            _pendingDrafts.value = _pendingDrafts.value.filter { it.id != draftId }

            val result = repository.approveDraft(draftId)
            result.onSuccess { msg ->
                Log.i("AiCoach", "Draft approved OK: $draftId -> $msg")
            }.onFailure { e ->
                Log.e("AiCoach", "Draft approve FAILED: $draftId", e)
                // Show error to user
                _error.value = "Failed to save workout: ${e.message}"
                // Revert optimistic removal on failure
                if (removed != null) {
                    // A restored draft goes to the end of the list, not to its old position.
                    _pendingDrafts.value = _pendingDrafts.value + removed
                }
            }
        }
    }

    fun rejectDraft(draftId: String) {
        viewModelScope.launch {
            // The draft leaves the list only after the call returns, and it is removed on success
            // and on failure alike.
            val result = repository.rejectDraft(draftId)
            result.onSuccess {
                _pendingDrafts.value = _pendingDrafts.value.filter { it.id != draftId }
            }
            result.onFailure { e ->
                Log.e("AiCoach", "Draft reject FAILED: $draftId", e)
                // Remove anyway — reject failure is acceptable
                _pendingDrafts.value = _pendingDrafts.value.filter { it.id != draftId }
            }
        }
    }

    // ========================================================================
    // Batch draft approve/reject
    // ========================================================================

    fun approveAllDrafts() {
        // Works on a copy, so removals during the loop do not affect it. Each approval runs in its
        // own coroutine and fails or recovers on its own.
        val drafts = _pendingDrafts.value.toList()
        drafts.forEach { draft -> approveDraft(draft.id) }
    }

    fun rejectAllDrafts() {
        val drafts = _pendingDrafts.value.toList()
        drafts.forEach { draft -> rejectDraft(draft.id) }
    }

    // ========================================================================
    // Draft explanation
    // ========================================================================

    fun requestExplanation(draftId: String) {
        viewModelScope.launch {
            // Marks which draft is loading. A later request for another draft overwrites this id.
            _explainingDraftId.value = draftId
            val result = repository.explainDraft(draftId)
            result.onSuccess { explanation ->
                _draftExplanations.value = _draftExplanations.value + (draftId to explanation)
            }
            result.onFailure {
                // A failure stores fallback text, so the UI shows a message in place of a missing
                // explanation.
                _draftExplanations.value = _draftExplanations.value + (draftId to "Could not load explanation.")
            }
            _explainingDraftId.value = null
        }
    }

    // ========================================================================
    // Memory facts
    // ========================================================================

    fun loadMemoryFacts() {
        viewModelScope.launch {
            // On failure the earlier facts and count stay as they were; only the loading flag is
            // reset.
            _isLoadingFacts.value = true
            val result = repository.getMemoryFacts()
            result.onSuccess { facts ->
                _memoryFacts.value = facts
                _pendingFactsCount.value = facts.count { it.isPending }
            }
            _isLoadingFacts.value = false
        }
    }

    fun refreshPendingFactsCount() {
        viewModelScope.launch {
            // Fetches the full fact list only to count the pending ones, and leaves _memoryFacts
            // unchanged.
            val result = repository.getMemoryFacts()
            result.onSuccess { facts ->
                _pendingFactsCount.value = facts.count { it.isPending }
            }
        }
    }

    fun confirmFact(id: Int) {
        viewModelScope.launch {
            // The local list changes only after the server confirms, and the count is then taken
            // from the updated local list.
            val result = repository.confirmMemoryFact(id)
            result.onSuccess {
                _memoryFacts.value = _memoryFacts.value.map {
                    if (it.id == id) it.copy(status = "confirmed") else it
                }
                _pendingFactsCount.value = _memoryFacts.value.count { it.isPending }
            }
        }
    }

    fun rejectFact(id: Int) {
        viewModelScope.launch {
            val result = repository.rejectMemoryFact(id)
            result.onSuccess {
                // A rejected fact is removed from the local list, not kept with a new status.
                _memoryFacts.value = _memoryFacts.value.filter { it.id != id }
                _pendingFactsCount.value = _memoryFacts.value.count { it.isPending }
            }
        }
    }

    fun correctFact(id: Int, correctedText: String) {
        viewModelScope.launch {
            val result = repository.correctMemoryFact(id, correctedText)
            result.onSuccess {
                _memoryFacts.value = _memoryFacts.value.map {
                    // The corrected text replaces the old one and the fact counts as confirmed, so
                    // it no longer adds to the pending count.
                    if (it.id == id) it.copy(fact = correctedText, status = "confirmed") else it
                }
                _pendingFactsCount.value = _memoryFacts.value.count { it.isPending }
            }
        }
    }

    fun deleteFact(id: Int) {
        viewModelScope.launch {
            val result = repository.deleteMemoryFact(id)
            result.onSuccess {
                // The local list is filtered only on success, so a failed delete keeps the fact on
                // screen.
                _memoryFacts.value = _memoryFacts.value.filter { it.id != id }
                _pendingFactsCount.value = _memoryFacts.value.count { it.isPending }
            }
        }
    }

    fun deleteAllFacts() {
        viewModelScope.launch {
            val result = repository.deleteAllMemoryFacts()
            result.onSuccess {
                // Both the list and the count are cleared directly, without fetching again.
                _memoryFacts.value = emptyList()
                _pendingFactsCount.value = 0
            }
        }
    }

    // ========================================================================
    // Chat sessions
    // ========================================================================

    fun loadSessions() {
        // Follows the same order as loadCurrentSession: cache only while the list is empty, stop
        // if offline, then replace the list with the network copy on success.
        viewModelScope.launch {
            _isLoadingSessions.value = true

            // Try cache first
            if (_sessions.value.isEmpty()) {
                val cached = repository.getCachedSessions()
                if (cached.isNotEmpty()) _sessions.value = cached
            }

            // If offline, stop here with cached data
            if (!connectivityObserver.currentlyConnected()) {
                _isLoadingSessions.value = false
                return@launch
            }

            val result = repository.getSessions()
            result.onSuccess {
                _sessions.value = it
            }
            _isLoadingSessions.value = false
        }
    }

    fun closeSession(sessionId: Int) {
        viewModelScope.launch {
            val result = repository.closeSession(sessionId)
            // A closed session stays in the list and is only marked inactive.
            result.onSuccess {
                _sessions.value = _sessions.value.map {
                    if (it.id == sessionId) it.copy(isActive = false) else it
                }
            }
        }
    }

    // ========================================================================
    // Response style
    // ========================================================================

    fun setResponseStyle(style: String) {
        viewModelScope.launch {
            // Only the preference is written here. responseStyle follows through its flow, and the
            // next sendMessage reads the new value.
            preferencesManager.setResponseStyle(style)
        }
    }
}
