package org.bravorix.android.core.network

import kotlinx.serialization.json.JsonObject

/**
 * One server-sent event: its event name and its JSON data.
 */
data class SseEvent(val type: String, val data: JsonObject)
