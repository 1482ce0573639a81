package org.bravorix.android.features.messenger.ui

/** Orders messages by creation time; a missing time sorts as an empty string. */
internal class MessengerViewModelStartPollingComparator : java.util.Comparator<org.bravorix.android.features.messenger.data.model.MessengerMessage> {
    /**
     * Equal createdAt strings yield zero; the comparator never inspects any other message field.
     */
    override fun compare(a: org.bravorix.android.features.messenger.data.model.MessengerMessage, b: org.bravorix.android.features.messenger.data.model.MessengerMessage): Int =
        kotlin.comparisons.compareValues(a.createdAt ?: "", b.createdAt ?: "")
}
