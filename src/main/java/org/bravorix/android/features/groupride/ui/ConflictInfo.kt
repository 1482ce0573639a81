/*
 * Carries a conflicting ride's type, name, start and optional end.
 */
package org.bravorix.android.features.groupride.ui

data class ConflictInfo(
    val conflictType: String,
    val rideName: String,
    val startTime: String,
    val endTime: String?,
)
