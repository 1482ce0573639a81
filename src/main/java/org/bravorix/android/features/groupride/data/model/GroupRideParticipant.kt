/*
 * Models one member of a group ride, built from a JSON object whose snake_case keys match its
 * fields. fromJson reads each key through the intOrNull and stringOrNull helpers. displayName
 * derives a printable name from the name fields.
 */
package org.bravorix.android.features.groupride.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class GroupRideParticipant(
    val userId: Int,
    val username: String?,
    val firstName: String?,
    val lastName: String?,
    val profilePicture: String?,
    val status: String,
    val invitedAt: String?,
    val respondedAt: String?,
    val personalStart: String? = null,
    val personalEnd: String? = null
) {
    /**
     * Non-null first and last names are joined with a space, so firstName "Ana" with lastName null
     * gives "Ana". Username, then "User", is used only when that join is empty.
     */
    val displayName: String get() = listOfNotNull(firstName, lastName).joinToString(" ").ifEmpty { username ?: "User" }

    companion object {
        /**
         * If a helper returns null, user_id becomes 0 and status becomes "invited". Every other
         * field stays null.
         */
        fun fromJson(json: JsonObject) = GroupRideParticipant(
            userId = json.intOrNull("user_id") ?: 0,
            username = json.stringOrNull("username"),
            firstName = json.stringOrNull("first_name"),
            lastName = json.stringOrNull("last_name"),
            profilePicture = json.stringOrNull("profile_picture"),
            status = json.stringOrNull("status") ?: "invited",
            invitedAt = json.stringOrNull("invited_at"),
            respondedAt = json.stringOrNull("responded_at"),
            personalStart = json.stringOrNull("personal_start"),
            personalEnd = json.stringOrNull("personal_end")
        )
    }
}
