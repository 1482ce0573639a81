/*
 * Parses ISO timestamp strings into Instants and renders Instants, durations and moving times as
 * display text. parseIso produces the Instants that the Instant formatters take. Those formatters
 * use the device's default zone and return an empty string for null.
 */
package org.bravorix.android.core.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object DateFormatter {
    private val isoFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
    private val displayDate = DateTimeFormatter.ofPattern("d MMM yyyy")
    private val displayTime = DateTimeFormatter.ofPattern("HH:mm")
    private val displayDateTime = DateTimeFormatter.ofPattern("d MMM, HH:mm")

    // Tries an offset date-time first, then a plain instant, then a local date-time in the system zone.
    fun parseIso(dateString: String?): Instant? {
        if (dateString == null) return null
        return try {
            ZonedDateTime.parse(dateString, isoFormatter).toInstant()
        } catch (_: Exception) {
            try {
                Instant.parse(dateString)
            } catch (_: Exception) {
                try {
                    // take(19) keeps only the yyyy-MM-ddTHH:mm:ss part, which drops the fractional
                    // seconds or trailing suffix that made the earlier parsers reject the string.
                    LocalDateTime.parse(
                        dateString.take(19),
                        DateTimeFormatter.ISO_LOCAL_DATE_TIME,
                    ).atZone(ZoneId.systemDefault()).toInstant()
                } catch (_: Exception) {
                    null
                }
            }
        }
    }

    fun relativeTime(instant: Instant?): String {
        if (instant == null) return ""
        val now = Instant.now()
        // between truncates toward zero, so an instant 59 seconds ago counts as 0 minutes. A
        // future instant gives a negative count, and both show "just now".
        val minutes = ChronoUnit.MINUTES.between(instant, now)
        return when {
            minutes < 1 -> "just now"
            minutes < 60 -> "${minutes}m ago"
            // For example, 150 minutes gives "2h ago" and 2900 minutes gives "2d ago". At 4320
            // minutes (three days) or more, the method switches to an absolute date and time.
            minutes < 1440 -> "${minutes / 60}h ago"
            minutes < 4320 -> "${minutes / 1440}d ago"
            else -> {
                val zdt = instant.atZone(ZoneId.systemDefault())
                zdt.format(displayDateTime)
            }
        }
    }

    fun formatDate(instant: Instant?): String {
        if (instant == null) return ""
        return instant.atZone(ZoneId.systemDefault()).format(displayDate)
    }

    fun formatTime(instant: Instant?): String {
        if (instant == null) return ""
        return instant.atZone(ZoneId.systemDefault()).format(displayTime)
    }

    fun formatDateTime(instant: Instant?): String {
        if (instant == null) return ""
        return instant.atZone(ZoneId.systemDefault()).format(displayDateTime)
    }

    fun formatDuration(seconds: Int): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        // The hour field appears only when nonzero. For example, 3725 seconds gives 1:02:05 and
        // 125 seconds gives 2:05.
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s)
        else String.format("%d:%02d", m, s)
    }

    fun formatMovingTime(seconds: Int?): String {
        if (seconds == null) return "--"
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        // Leftover seconds are dropped, so 3725 gives "1h 2m" and 59 gives "0m".
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }
}
