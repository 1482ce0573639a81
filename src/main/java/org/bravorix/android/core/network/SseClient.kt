package org.bravorix.android.core.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource
import org.bravorix.android.core.util.stringOrNull

/**
 * Streams the AI coach's reply as server-sent events.
 */
class SseClient @Inject constructor(
    okHttpClient: OkHttpClient,
    private val tokenManager: TokenManager,
) {
    /** Same pool and interceptors, but no read timeout: the coach may think for a while. */
    private val streamClient = okHttpClient.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()

    /**
     * POSTs [body] to `ai/chat/stream` and emits one [SseEvent] per event. The type is the
     * `event:` name, else the data's "type" field, else "message"; data that is not a JSON object
     * gives an empty object. A non-2xx status fails the flow with [ApiError.Http], a broken
     * connection with [ApiError.Network]. Cancelling the collector cancels the request.
     */
    fun streamChat(body: JsonObject): Flow<SseEvent> = callbackFlow {
        val request = Request.Builder()
            .url(ApiConfig.baseUrl + "ai/chat/stream")
            .header("Accept", "text/event-stream")
            .apply { tokenManager.accessToken?.let { header("Authorization", "Bearer $it") } }
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val call = streamClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                close(ApiError.Network(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) {
                        close(ApiError.Http(response.code, response.body?.string()))
                        return
                    }
                    try {
                        response.body?.source()?.let { readEvents(it) { event -> trySendBlocking(event) } }
                        close()
                    } catch (e: Exception) {
                        close(ApiError.Network(e))
                    }
                }
            }
        })
        awaitClose { call.cancel() }
    }

    private fun readEvents(source: BufferedSource, emit: (SseEvent) -> Unit) {
        var eventName: String? = null
        val data = StringBuilder()
        fun dispatch() {
            if (eventName != null || data.isNotEmpty()) {
                val json = try {
                    Json.parseToJsonElement(data.toString()) as? JsonObject
                } catch (_: Exception) {
                    null
                } ?: JsonObject(emptyMap())
                emit(SseEvent(eventName ?: json.stringOrNull("type") ?: "message", json))
            }
            eventName = null
            data.setLength(0)
        }
        while (true) {
            val line = source.readUtf8Line() ?: break
            when {
                line.isEmpty() -> dispatch()
                line.startsWith(":") -> Unit
                line.startsWith("event:") -> eventName = line.substringAfter(':').trim()
                line.startsWith("data:") -> {
                    if (data.isNotEmpty()) data.append('\n')
                    data.append(line.substringAfter(':').removePrefix(" "))
                }
            }
        }
        dispatch()
    }
}
