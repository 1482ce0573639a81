/*
 * Holds a serializable range given by start and end strings and a day count.
 */
package org.bravorix.android.features.analytics.data

import kotlinx.serialization.Serializable

@Serializable
data class PMCRange(
    val start: String,
    val end: String,
    val days: Int
)
