package org.bravorix.android.features.calendar.ui

/**
 * Visible only in this file; bars with equal zone and duration compare equal.
 */
private data class Bar(val zone: String, val duration: Int)
