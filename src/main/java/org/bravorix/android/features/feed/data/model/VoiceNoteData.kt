/*
 * Maps one voice note JSON object onto VoiceNoteData. The id, counts and audio URL get non-null
 * fallbacks, while transcript, coordinates and location name stay nullable.
 */
package org.bravorix.android.features.feed.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * Each count and its flag (clubupCount with hasClubup, assCount with hasAss) are read from
 * separate keys. The code never checks one against the other, so a count of 0 can sit beside a
 * true flag.
 */
data class VoiceNoteData(
    val id: Int,
    val audioUrl: String,
    val durationS: Int,
    val transcript: String?,
    val clubupCount: Int,
    val assCount: Int,
    val hasClubup: Boolean,
    val hasAss: Boolean,
    val latitude: Double?,
    val longitude: Double?,
    val locationName: String?
) {
    companion object {
        fun fromJson(json: JsonObject): VoiceNoteData = VoiceNoteData(
            id = json.intOrNull("id") ?: 0,
            audioUrl = json.stringOrNull("audio_url").orEmpty(),
            durationS = json.intOrNull("duration_s") ?: 0,
            transcript = json.stringOrNull("transcript"),
            clubupCount = json.intOrNull("clubup_count") ?: 0,
            assCount = json.intOrNull("ass_count") ?: 0,
            hasClubup = json.boolOrDefault("has_clubup"),
            hasAss = json.boolOrDefault("has_ass"),
            latitude = json.doubleOrNull("latitude"),
            longitude = json.doubleOrNull("longitude"),
            locationName = json.stringOrNull("location_name")
        )
    }
}
