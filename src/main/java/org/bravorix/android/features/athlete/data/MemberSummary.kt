/*
 * Bundles last-7 and prev-7 totals, a trend percentage, a status, optional goal progress and
 * recent activities for one member.
 */
package org.bravorix.android.features.athlete.data

data class MemberSummary(
    val last7DistanceM: Double, val last7ElevationM: Double, val last7MovingTimeS: Int,
    val last7RideCount: Int, val prev7DistanceM: Double, val trendPct: Double,
    val status: String, val goalsProgress: GoalsProgress?, val recentActivities: List<RecentActivity>
)
