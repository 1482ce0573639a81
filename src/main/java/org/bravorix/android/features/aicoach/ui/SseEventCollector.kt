package org.bravorix.android.features.aicoach.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

import org.bravorix.android.core.network.SseEvent

/**
 * Collector for SSE events during chat streaming.
 * Handles each event and paces text chunks for visual smoothing.
 */
private class SseEventCollector(
    private val model: AiCoachViewModel,
    private val assistantId: String
) : FlowCollector<SseEvent> {
    override suspend fun emit(value: SseEvent) {
        model.handleSseEvent(value.type, value.data, assistantId)
        // The event is handled before the pause, so the chunk appears first. The delay also slows
        // upstream: 100 chunks add at least 3 seconds.
        when (value.type) {
            // Short pause between text chunks so streamed text visibly advances.
            "chunk", "text_chunk" -> delay(30L)

            else -> Unit
        }
    }
}
