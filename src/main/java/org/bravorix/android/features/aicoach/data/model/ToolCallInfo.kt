/*
 * Tracks one tool call with an optional argument preview and mutable completion, success and
 * duration; success starts true.
 */
package org.bravorix.android.features.aicoach.data.model

data class ToolCallInfo(
    val id: String,
    val tool: String,
    val argsPreview: Map<String, String>? = null,
    var isComplete: Boolean = false,
    var success: Boolean = true,
    var durationMs: Int? = null
)
