/*
 * Holds one training goal as the view model parses it, where every server field may be null except
 * the id, the title and the weight flag.
 */
package org.bravorix.android.features.analytics.ui

data class TrainingGoalUI(
    val id: Int,
    val title: String,
    val eventType: String?,
    val targetDate: String?,
    val priority: String?,
    val currentFtp: Int?,
    val targetFtp: Int?,
    val totalDistance: Double?,
    val totalElevation: Double?,
    val numberOfDays: Int?,
    val description: String?,
    val hasWeightGoal: Boolean,
    val currentWeight: Double?,
    val targetWeight: Double?
)
