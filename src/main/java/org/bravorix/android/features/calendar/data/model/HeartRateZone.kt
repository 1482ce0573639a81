/*
 * Lists the five heart-rate zones, each with a long label and a short tag.
 */
package org.bravorix.android.features.calendar.data.model

enum class HeartRateZone(val displayName: String, val shortName: String) {
    ZONE1("Zone 1 - Recovery", "Z1"),
    ZONE2("Zone 2 - Endurance", "Z2"),
    ZONE3("Zone 3 - Tempo", "Z3"),
    ZONE4("Zone 4 - Threshold", "Z4"),
    ZONE5("Zone 5 - VO2max", "Z5");

    companion object {
        /**
         * Matches constant names ignoring case, so "zone2" gives ZONE2. Null or unknown input
         * gives null.
         */
        fun from(value: String?) = entries.find { it.name.equals(value, ignoreCase = true) }
    }
}
