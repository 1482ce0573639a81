/*
 * Turns nullable metric values in SI units into short display strings and returns "--" for null.
 * Every method formats with Locale.US, so the decimal separator is always a dot whatever the
 * device locale.
 */
package org.bravorix.android.core.util

object DistanceFormatter {
    fun formatKm(meters: Double?): String {
        if (meters == null) return "--"
        val km = meters / 1000.0
        // At 100 km or more the decimal is dropped. For example, 123456 m gives "123 km" and 12345
        // m gives "12.3 km".
        return if (km >= 100) String.format(java.util.Locale.US, "%.0f km", km)
        else String.format(java.util.Locale.US, "%.1f km", km)
    }

    fun formatElevation(meters: Double?): String {
        if (meters == null) return "--"
        return String.format(java.util.Locale.US, "%.0f m", meters)
    }

    fun formatSpeed(metersPerSecond: Double?): String {
        if (metersPerSecond == null) return "--"
        // 1 m/s equals 3.6 km/h, so 10 m/s shows "36.0 km/h".
        val kmh = metersPerSecond * 3.6
        return String.format(java.util.Locale.US, "%.1f km/h", kmh)
    }

    fun formatPower(watts: Double?): String {
        if (watts == null) return "--"
        return String.format(java.util.Locale.US, "%.0f W", watts)
    }

    fun formatHeartRate(bpm: Double?): String {
        if (bpm == null) return "--"
        return String.format(java.util.Locale.US, "%.0f bpm", bpm)
    }

    fun formatCalories(cal: Double?): String {
        if (cal == null) return "--"
        return String.format(java.util.Locale.US, "%.0f kcal", cal)
    }

    fun formatPace(metersPerSecond: Double?): String {
        // A zero or negative speed returns "--", which also keeps the division below from
        // producing infinity.
        if (metersPerSecond == null || metersPerSecond <= 0) return "--"
        val secsPerKm = 1000.0 / metersPerSecond
        val min = (secsPerKm / 60).toInt()
        // Both parts truncate. At 4 m/s a kilometre takes 250 s, which shows as "4:10 /km".
        val sec = (secsPerKm % 60).toInt()
        return String.format(java.util.Locale.US, "%d:%02d /km", min, sec)
    }

    fun formatSwimPace(metersPerSecond: Double?): String {
        if (metersPerSecond == null || metersPerSecond <= 0) return "--"
        // At 1.25 m/s, 100 m takes 80 s, which shows as "1:20 /100m".
        val secsPer100m = 100.0 / metersPerSecond
        val min = (secsPer100m / 60).toInt()
        val sec = (secsPer100m % 60).toInt()
        return String.format(java.util.Locale.US, "%d:%02d /100m", min, sec)
    }

    fun formatTss(tss: Double?): String {
        if (tss == null) return "--"
        return String.format(java.util.Locale.US, "%.0f", tss)
    }
}
