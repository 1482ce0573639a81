package org.bravorix.android.features.messenger.ui

/** Orders messages by creation time; a missing time sorts as an empty string. */
internal class MessengerViewModelSendMessageLambda4Comparator : java.util.Comparator<org.bravorix.android.features.messenger.data.model.MessengerMessage> {
    /**
     * An absent time maps to "", the least string, so untimed messages lead.
     */
    override fun compare(a: org.bravorix.android.features.messenger.data.model.MessengerMessage, b: org.bravorix.android.features.messenger.data.model.MessengerMessage): Int =
        kotlin.comparisons.compareValues(a.createdAt ?: "", b.createdAt ?: "")
}
