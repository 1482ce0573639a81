/*
 * Models one workout interval read from JSON, with fields for a single-duration step and for
 * repeated on/off blocks, each with optional zone and watt targets. The type is kept as a raw
 * string, and fromJson is the only parsing path shown.
 */
package org.bravorix.android.features.today.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * Only the five watt fields default to null, so code building an interval directly can omit them;
 * every other field must be passed, even if only as null.
 */
data class WorkoutInterval(
    val type: String,
    val duration: Int?,
    val zone: String?,
    val reps: Int?,
    val onDuration: Int?,
    val offDuration: Int?,
    val onZone: String?,
    val offZone: String?,
    val powerWatts: Int? = null,
    val powerStartWatts: Int? = null,
    val powerEndWatts: Int? = null,
    val onPowerWatts: Int? = null,
    val offPowerWatts: Int? = null,
) {
    companion object {
        /**
         * Reads snake_case keys. When stringOrNull gives null for "type", it falls back to
         * "steady". Every other field stays null whenever its helper gives null, so no key is
         * required.
         */
        fun fromJson(json: JsonObject) = WorkoutInterval(
            type = json.stringOrNull("type") ?: "steady",
            duration = json.intOrNull("duration"),
            zone = json.stringOrNull("zone"),
            reps = json.intOrNull("reps"),
            onDuration = json.intOrNull("on_duration"),
            offDuration = json.intOrNull("off_duration"),
            onZone = json.stringOrNull("on_zone"),
            offZone = json.stringOrNull("off_zone"),
            powerWatts = json.intOrNull("power_watts"),
            powerStartWatts = json.intOrNull("power_start_watts"),
            powerEndWatts = json.intOrNull("power_end_watts"),
            onPowerWatts = json.intOrNull("on_power_watts"),
            offPowerWatts = json.intOrNull("off_power_watts"),
        )
    }
}
