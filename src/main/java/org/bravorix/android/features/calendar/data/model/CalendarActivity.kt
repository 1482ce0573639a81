/*
 * Holds one activity shown in the calendar. fromJson builds it from a JSON object, filling
 * defaults where fields are missing, and localDate works out the calendar day from the start
 * timestamp text.
 */
package org.bravorix.android.features.calendar.data.model

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class CalendarActivity(
    val id: Int,
    val name: String?,
    val type: String,
    val distance: Double?,
    val movingTime: Int?,
    val totalElevationGain: Double?,
    val startDateLocal: String?
) {
    /**
     * Keeps only the first 10 characters, the yyyy-MM-dd part of an ISO timestamp. A null or
     * unparsable value yields null, never an exception.
     */
    val localDate: LocalDate? get() = try {
        LocalDate.parse((startDateLocal ?: "").take(10))
    } catch (_: Exception) { null }

    companion object {
        /**
         * A missing id becomes 0 and a missing type becomes "Ride". Distance and elevation are
         * read as text and converted, so non-numeric values become null.
         */
        fun fromJson(json: JsonObject) = CalendarActivity(
            id = json.intOrNull("id") ?: 0,
            name = json.stringOrNull("name"),
            type = json.stringOrNull("type") ?: "Ride",
            distance = json.stringOrNull("distance")?.toDoubleOrNull(),
            movingTime = json.intOrNull("moving_time"),
            totalElevationGain = json.stringOrNull("total_elevation_gain")?.toDoubleOrNull(),
            startDateLocal = json.stringOrNull("start_date_local")
        )
    }
}
