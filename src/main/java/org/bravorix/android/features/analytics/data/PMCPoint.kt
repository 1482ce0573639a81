/*
 * Pairs a date string with three doubles, none with a default, so decoding requires every key.
 */
package org.bravorix.android.features.analytics.data

import kotlinx.serialization.Serializable

@Serializable
data class PMCPoint(
    val date: String,
    val ctl: Double,
    val atl: Double,
    val tsb: Double
)
