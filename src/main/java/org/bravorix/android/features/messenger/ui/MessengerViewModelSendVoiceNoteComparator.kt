package org.bravorix.android.features.messenger.ui

/** Orders messages by creation time; a missing time sorts as an empty string. */
internal class MessengerViewModelSendVoiceNoteComparator : java.util.Comparator<org.bravorix.android.features.messenger.data.model.MessengerMessage> {
    /**
     * Untimed messages compare equal to one another and less than any timestamped message.
     */
    override fun compare(a: org.bravorix.android.features.messenger.data.model.MessengerMessage, b: org.bravorix.android.features.messenger.data.model.MessengerMessage): Int =
        kotlin.comparisons.compareValues(a.createdAt ?: "", b.createdAt ?: "")
}
