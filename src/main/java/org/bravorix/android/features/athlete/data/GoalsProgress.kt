/*
 * Current-versus-target pairs for distance, elevation and time; time uses whole numbers.
 */
package org.bravorix.android.features.athlete.data

data class GoalsProgress(
    val distanceCurrent: Double, val distanceTarget: Double,
    val elevationCurrent: Double, val elevationTarget: Double,
    val timeCurrent: Int, val timeTarget: Int
)
