/*
 * Fixed set of workout types, each with a display label and a color value.
 */
package org.bravorix.android.features.calendar.data.model

enum class WorkoutType(val displayName: String, val colorHex: Long) {
    ENDURANCE("Endurance", 0xFF10B981),
    TEMPO("Tempo", 0xFFF59E0B),
    INTERVALS("Intervals", 0xFFEF4444),
    RECOVERY("Recovery", 0xFF6366F1),
    RACE("Race", 0xFFEC4899),
    STRENGTH("Strength", 0xFF8B5CF6),
    REST("Rest", 0xFF9CA3AF);

    companion object {
        /**
         * Matches on the constant name, not displayName, ignoring case, so "rest" gives REST. Null
         * or unmatched text falls back to ENDURANCE.
         */
        fun from(value: String?): WorkoutType {
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: ENDURANCE
        }
    }
}
