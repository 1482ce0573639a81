/*
 * Holds one club member's profile fields read from a JSON object and derives two labels from them:
 * a full display name and up to two uppercase initials, each falling back to the username.
 */
package org.bravorix.android.features.club.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class ClubMember(
    val userId: Int,
    val username: String,
    val firstName: String?,
    val lastName: String?,
    val role: String,
    val profilePicture: String?,
    val joinedAt: String?,
) {
    val displayName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ").ifEmpty { username }

    /**
     * Takes the first character of each non-null, non-empty name part, uppercased; e.g. "ana" and
     * "lee" give "AL", and lastName "lee" alone gives "L".
     */
    val initials: String
        get() {
            val f = firstName?.firstOrNull()?.uppercaseChar()
            val l = lastName?.firstOrNull()?.uppercaseChar()
            // With no name letters, uses the username's first character, or "?" when username is
            // empty too.
            return listOfNotNull(f, l).joinToString("").ifEmpty {
                username.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            }
        }

    companion object {
        /**
         * role defaults to "member" when absent, so it is never null here, unlike Club.role.
         */
        fun fromJson(json: JsonObject): ClubMember = ClubMember(
            userId = json.intOrNull("user_id") ?: 0,
            username = json.stringOrNull("username") ?: "",
            firstName = json.stringOrNull("first_name"),
            lastName = json.stringOrNull("last_name"),
            role = json.stringOrNull("role") ?: "member",
            profilePicture = json.stringOrNull("profile_picture"),
            joinedAt = json.stringOrNull("joined_at"),
        )
    }
}
