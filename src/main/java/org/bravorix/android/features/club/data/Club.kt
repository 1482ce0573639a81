/*
 * Holds one club's fields and builds them from a JSON object whose keys are snake_case, such as
 * short_name and member_count.
 */
package org.bravorix.android.features.club.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class Club(
    val id: Int,
    val name: String,
    val shortName: String,
    val description: String?,
    val role: String?,
    val memberCount: Int?,
    val isActive: Boolean,
    val createdBy: Int?,
) {
    companion object {
        /**
         * When intOrNull or stringOrNull yields null, id becomes 0, name and short_name become
         * empty strings and is_active becomes true; the other fields stay null.
         */
        fun fromJson(json: JsonObject): Club = Club(
            id = json.intOrNull("id") ?: 0,
            name = json.stringOrNull("name") ?: "",
            shortName = json.stringOrNull("short_name") ?: "",
            description = json.stringOrNull("description"),
            role = json.stringOrNull("role"),
            memberCount = json.intOrNull("member_count"),
            isActive = json.boolOrDefault("is_active", true),
            createdBy = json.intOrNull("created_by"),
        )
    }
}
