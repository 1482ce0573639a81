/*
 * Maps a JSON object onto WorkoutCompliance, which holds the top-level compliance_pct and basis
 * plus optional planned, actual and diffs sections. fromJson reads each top-level key, then builds
 * a nested metrics object only when objectOrNull returns a sub-object for that key. Every field
 * defaults to null, so a partial response still yields an instance.
 */
package org.bravorix.android.features.calendar.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull

data class WorkoutCompliance(
    val compliancePct: Double? = null,
    val basis: String? = null,
    val planned: PlannedMetrics? = null,
    val actual: ActualMetrics? = null,
    val diffs: ComplianceDiffs? = null
) {
    /**
     * Planned duration and tss are read with intOrNull, while the actual section reads tss as a
     * double.
     */
    data class PlannedMetrics(
        val durationS: Int? = null,
        val tss: Int? = null,
        val targetZone: String? = null
    )

    data class ActualMetrics(
        val durationS: Int? = null,
        val tss: Double? = null,
        val distanceKm: Double? = null,
        val avgPower: Double? = null,
        val avgHr: Double? = null,
        val npWatts: Double? = null,
        val activityName: String? = null,
        val activityId: Int? = null
    )

    data class ComplianceDiffs(
        val durationPct: Double? = null,
        val tssPct: Double? = null
    )

    companion object {
        /**
         * Each snake_case key maps onto the camelCase field of the same meaning; for example,
         * np_watts maps to npWatts. A missing planned, actual or diffs object leaves that whole
         * section null rather than creating an instance whose fields are all null. Callers must
         * check the section first, then each field.
         */
        fun fromJson(json: JsonObject): WorkoutCompliance {
            return WorkoutCompliance(
                compliancePct = json.doubleOrNull("compliance_pct"),
                basis = json.stringOrNull("basis"),
                planned = json.objectOrNull("planned")?.let {
                    PlannedMetrics(
                        durationS = it.intOrNull("duration_s"),
                        tss = it.intOrNull("tss"),
                        targetZone = it.stringOrNull("target_zone")
                    )
                },
                actual = json.objectOrNull("actual")?.let {
                    ActualMetrics(
                        durationS = it.intOrNull("duration_s"),
                        tss = it.doubleOrNull("tss"),
                        distanceKm = it.doubleOrNull("distance_km"),
                        avgPower = it.doubleOrNull("avg_power"),
                        avgHr = it.doubleOrNull("avg_hr"),
                        npWatts = it.doubleOrNull("np_watts"),
                        activityName = it.stringOrNull("activity_name"),
                        activityId = it.intOrNull("activity_id")
                    )
                },
                diffs = json.objectOrNull("diffs")?.let {
                    ComplianceDiffs(
                        durationPct = it.doubleOrNull("duration_pct"),
                        tssPct = it.doubleOrNull("tss_pct")
                    )
                }
            )
        }
    }
}
