/*
 * Models one training interval parsed from a JSON object and renders it as a one-line text.
 * fromJson reads snake_case keys through nullable helpers, and formatDescription branches on type,
 * formatting every duration through formatSec. Missing durations count as 0 seconds, missing reps
 * as 1, and power parts are dropped when absent.
 */
package org.bravorix.android.features.calendar.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * A parsed training interval.
 */
data class Interval(
    val type: String = "steady",
    val duration: Int? = null,
    val zone: String? = null,
    val powerWatts: Int? = null,
    val powerStartWatts: Int? = null,
    val powerEndWatts: Int? = null,
    val reps: Int? = null,
    val onDuration: Int? = null,
    val offDuration: Int? = null,
    val onZone: String? = null,
    val offZone: String? = null,
    val onPowerWatts: Int? = null,
    val offPowerWatts: Int? = null
) {

    fun formatDescription(): String {
        // An unrecognised type is returned as its raw string, with no duration or power.
        return when (type) {
            "steady" -> {
                val time = formatSec(duration ?: 0)
                // The replacement is case-sensitive, so "zone2" becomes "Z2"; a null zone shows as
                // "steady".
                val z = (zone ?: "steady").replace("zone", "Z")
                if (powerWatts != null) "$z $time @ ${powerWatts}W" else "$z $time"
            }
            "warmup" -> {
                val time = formatSec(duration ?: 0)
                // The watt range is shown only when both ends are present; one end alone is
                // dropped.
                if (powerStartWatts != null && powerEndWatts != null) {
                    "Warmup $time $powerStartWatts-${powerEndWatts}W"
                } else {
                    "Warmup $time"
                }
            }
            "cooldown" -> {
                val time = formatSec(duration ?: 0)
                if (powerStartWatts != null && powerEndWatts != null) {
                    "Cooldown $time $powerStartWatts-${powerEndWatts}W"
                } else {
                    "Cooldown $time"
                }
            }
            "intervals" -> {
                // Missing reps default to 1, giving for example "1x 0min ON / 0min OFF" when
                // nothing is set.
                val r = reps ?: 1
                val on = formatSec(onDuration ?: 0)
                val off = formatSec(offDuration ?: 0)
                val onW = if (onPowerWatts != null) " @ ${onPowerWatts}W" else ""
                val offW = if (offPowerWatts != null) " @ ${offPowerWatts}W" else ""
                "${r}x $on ON$onW / $off OFF$offW"
            }
            else -> type
        }
    }

    companion object {
        /**
         * A missing "type" key yields "steady"; every other missing key leaves its field null.
         */
        fun fromJson(json: JsonObject): Interval {
            return Interval(
                type = json.stringOrNull("type") ?: "steady",
                duration = json.intOrNull("duration"),
                zone = json.stringOrNull("zone"),
                powerWatts = json.intOrNull("power_watts"),
                powerStartWatts = json.intOrNull("power_start_watts"),
                powerEndWatts = json.intOrNull("power_end_watts"),
                reps = json.intOrNull("reps"),
                onDuration = json.intOrNull("on_duration"),
                offDuration = json.intOrNull("off_duration"),
                onZone = json.stringOrNull("on_zone"),
                offZone = json.stringOrNull("off_zone"),
                onPowerWatts = json.intOrNull("on_power_watts"),
                offPowerWatts = json.intOrNull("off_power_watts")
            )
        }

        /**
         * Whole seconds are dropped in the hour form: 3725 gives m=62, so it prints "1h 2min".
         */
        private fun formatSec(seconds: Int): String {
            val m = seconds / 60
            val s = seconds % 60
            return when {
                m >= 60 -> {
                    val h = m / 60
                    val rm = m % 60
                    if (rm > 0) "${h}h ${rm}min" else "${h}h"
                }
                // The seconds are padded to two digits: 90 gives "1:30", 65 gives "1:05", while
                // 300 falls through to "5min".
                s > 0 -> "$m:${s.toString().padStart(2, '0')}"
                else -> "${m}min"
            }
        }
    }
}
