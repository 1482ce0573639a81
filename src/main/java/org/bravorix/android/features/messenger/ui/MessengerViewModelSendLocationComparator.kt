package org.bravorix.android.features.messenger.ui

/** Orders messages by creation time; a missing time sorts as an empty string. */
internal class MessengerViewModelSendLocationComparator : java.util.Comparator<org.bravorix.android.features.messenger.data.model.MessengerMessage> {
    /**
     * Missing times become "" and so come before every timestamped message; equal strings return
     * zero.
     */
    override fun compare(a: org.bravorix.android.features.messenger.data.model.MessengerMessage, b: org.bravorix.android.features.messenger.data.model.MessengerMessage): Int =
        kotlin.comparisons.compareValues(a.createdAt ?: "", b.createdAt ?: "")
}
