/*
 * Holds one conversation participant read from JSON and derives display values from its stored
 * fields: a name, a picture URL and initials, recomputed on each access.
 */
package org.bravorix.android.features.messenger.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class ConversationMember(
    val id: Int,
    val username: String,
    val firstName: String?,
    val lastName: String?,
    val profilePicture: String?,
    val stravaProfilePicture: String?,
    val googlePicture: String?,
    val role: String?,
) {
    /**
     * Joins the non-null name parts with a space and falls back to username only when the result
     * is empty. For example, a lastName of "Ng" with no firstName gives "Ng".
     */
    val displayName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ").ifEmpty { username }

    /**
     * Returns the first non-null source in fixed priority order. An empty string still counts as
     * present.
     */
    val bestProfilePictureUrl: String?
        get() = profilePicture ?: stravaProfilePicture ?: googlePicture

    /**
     * A firstName of "ana" with a lastName of "lee" gives "AL". With no last name the result is
     * one letter. With no names and an empty username the result is "?".
     */
    val initials: String
        get() {
            val first = firstName?.firstOrNull() ?: username.firstOrNull() ?: '?'
            val second = lastName?.firstOrNull() ?: return first.uppercaseChar().toString()
            return "${first.uppercaseChar()}${second.uppercaseChar()}"
        }

    companion object {
        /**
         * A missing username becomes an empty string, so the username fallbacks in displayName and
         * initials can end up empty or "?".
         */
        fun fromJson(json: JsonObject): ConversationMember = ConversationMember(
            id = json.intOrNull("id") ?: 0,
            username = json.stringOrNull("username").orEmpty(),
            firstName = json.stringOrNull("first_name"),
            lastName = json.stringOrNull("last_name"),
            profilePicture = json.stringOrNull("profile_picture"),
            stravaProfilePicture = json.stringOrNull("strava_profile_picture"),
            googlePicture = json.stringOrNull("google_picture"),
            role = json.stringOrNull("role"),
        )
    }
}
