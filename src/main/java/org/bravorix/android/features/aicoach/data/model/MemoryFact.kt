/*
 * Models a remembered fact with a review status and parses it from JSON. The status checks compare
 * exact lowercase strings, so "Pending" counts as neither pending nor confirmed.
 */
package org.bravorix.android.features.aicoach.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class MemoryFact(
    val id: Int,
    val category: String?,
    val fact: String,
    val status: String,
    val createdAt: String?,
    val confidence: Double? = null,
    val isImportant: Boolean = false,
) {
    val isPending: Boolean get() = status == "pending"
    val isConfirmed: Boolean get() = status == "confirmed"
    /**
     * Case-insensitive substring match, so "Mental Health" counts and a null category gives false.
     */
    val isHealth: Boolean get() = category?.lowercase()?.contains("health") == true

    companion object {
        fun fromJson(json: JsonObject): MemoryFact = MemoryFact(
            id = json.intOrNull("id") ?: 0,
            category = json.stringOrNull("category"),
            fact = json.stringOrNull("fact") ?: json.stringOrNull("content") ?: "",
            status = json.stringOrNull("status") ?: "pending",
            createdAt = json.stringOrNull("created_at"),
            confidence = json.doubleOrNull("confidence"),
            isImportant = json.boolOrDefault("is_important"),
        )
    }
}
