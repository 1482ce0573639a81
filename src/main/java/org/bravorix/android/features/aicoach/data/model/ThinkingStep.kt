/*
 * Holds one reasoning step with a random UUID id unless one is given, optionally linked to a tool
 * call, with mutable completion and duration.
 */
package org.bravorix.android.features.aicoach.data.model

import java.util.UUID

data class ThinkingStep(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val toolCallId: String? = null,
    var isComplete: Boolean = false,
    var durationMs: Int? = null
)
