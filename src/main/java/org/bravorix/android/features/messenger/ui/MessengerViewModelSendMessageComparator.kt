package org.bravorix.android.features.messenger.ui

/** Orders messages by creation time; a missing time sorts as an empty string. */
internal class MessengerViewModelSendMessageComparator : java.util.Comparator<org.bravorix.android.features.messenger.data.model.MessengerMessage> {
    /**
     * Strings compare character by character, so timestamp format must be uniform for
     * chronological order.
     */
    override fun compare(a: org.bravorix.android.features.messenger.data.model.MessengerMessage, b: org.bravorix.android.features.messenger.data.model.MessengerMessage): Int =
        kotlin.comparisons.compareValues(a.createdAt ?: "", b.createdAt ?: "")
}
