/*
 * Parses one participant preview entry from JSON, using 0 for a null id and an empty string for a
 * null name, while avatarUrl stays nullable.
 */
package org.bravorix.android.features.today.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * Avatar preview in `NextRide.participantsPreview`.
 */
data class ParticipantPreview(
    val id: Int,
    val name: String,
    val avatarUrl: String?,
) {
    companion object {
        fun fromJson(json: JsonObject): ParticipantPreview = ParticipantPreview(
            id = json.intOrNull("id") ?: 0,
            name = json.stringOrNull("name").orEmpty(),
            avatarUrl = json.stringOrNull("avatar_url"),
        )
    }
}
