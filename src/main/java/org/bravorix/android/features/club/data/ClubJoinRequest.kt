/*
 * Carries a join request's requester fields, message and timestamp string read from a JSON object,
 * plus a derived name for showing the requester.
 */
package org.bravorix.android.features.club.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class ClubJoinRequest(
    val id: Int,
    val userId: Int,
    val username: String,
    val firstName: String?,
    val lastName: String?,
    val message: String?,
    val createdAt: String?,
) {
    /**
     * Joins the non-null first and last names with a space, e.g. "Ana" and null give "Ana". It
     * falls back to username only when both are null, so two empty-string names give " ".
     */
    val displayName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ").ifEmpty { username }

    companion object {
        /**
         * Null lookups default id and userId to 0 and username to an empty string; createdAt is
         * kept as the raw string.
         */
        fun fromJson(json: JsonObject): ClubJoinRequest = ClubJoinRequest(
            id = json.intOrNull("id") ?: 0,
            userId = json.intOrNull("user_id") ?: 0,
            username = json.stringOrNull("username") ?: "",
            firstName = json.stringOrNull("first_name"),
            lastName = json.stringOrNull("last_name"),
            message = json.stringOrNull("message"),
            createdAt = json.stringOrNull("created_at"),
        )
    }
}
