package org.bravorix.android.features.feed.ui

import org.bravorix.android.features.groupride.data.model.GroupRide

private class StartTimeComparator : Comparator<GroupRide> {
    /**
     * A null start time compares as an empty string and sorts first. Times are compared as text,
     * not parsed.
     */
    override fun compare(a: GroupRide, b: GroupRide): Int =
        compareValues(a.startTime ?: "", b.startTime ?: "")
}
