/*
 * Defines the events of an AI comment stream: text fragments, sleep and training metadata, and the
 * final complete AiComment.
 */
package org.bravorix.android.features.today.data

sealed class AiCommentEvent {
    data class TextDelta(val delta: String) : AiCommentEvent()
    data class Meta(
        val sleepHours: Double?,
        val hrv: Int?,
        val sleepSource: String?,
        val trainingAlert: String?,
    ) : AiCommentEvent()
    data class Done(val comment: AiComment) : AiCommentEvent()
}
