package org.bravorix.android.core.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.bravorix.android.core.util.stringOrNull

/**
 * Failures of API calls, carried as the exception of a failed kotlin.Result.
 */
sealed class ApiError(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** The server answered with a non-2xx status; [body] is the raw error body, if any. Its message is for the user. */
    class Http(val code: Int, val body: String?) : ApiError(httpMessage(code, body))

    /** The call did not complete, or its result could not be handled. */
    class Network(cause: Throwable) : ApiError(cause.message ?: cause.toString(), cause)

    /** The response arrived but lacked what the caller needs. */
    class Decoding(cause: Throwable) : ApiError(cause.message ?: cause.toString(), cause)

    /** The session is no longer valid. */
    object Unauthorized : ApiError("Unauthorized")

    class CalendarConflict(msg: String) : ApiError(msg)

    class DraftExpired(msg: String) : ApiError(msg)

    /** Text to show the user. An error body's "error" or "message" field is preferred. */
    val displayMessage: String
        get() = when (this) {
            is Network -> "Connection problem. Check your internet connection and try again."
            is Decoding -> "Unexpected response from the server."
            is Unauthorized -> "Your session has expired. Please log in again."
            is CalendarConflict, is Http, is DraftExpired -> message.orEmpty()
        }
}

/** An error body's "error" or "message" field is preferred, then a text for the status. */
private fun httpMessage(code: Int, body: String?): String = serverMessage(body) ?: when (code) {
    401 -> "Please log in again."
    403 -> "You don't have permission to do that."
    404 -> "Not found."
    429 -> "Too many requests. Please try again shortly."
    in 500..599 -> "Server error. Please try again later."
    else -> "Request failed ($code)."
}

private fun serverMessage(body: String?): String? = try {
    val json = Json.parseToJsonElement(body ?: return null).jsonObject
    (json.stringOrNull("error") ?: json.stringOrNull("message"))?.takeIf { it.isNotBlank() }
} catch (_: Exception) {
    null
}
