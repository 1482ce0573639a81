package org.bravorix.android.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached Conversation - full conversation data with messages.
 * The jsonData column stores the Conversation domain object as JSON.
 */
@Entity(tableName = "cached_conversations")
data class CachedConversationEntity(
    @PrimaryKey
    val conversationId: Int,
    val jsonData: String,  // Full Conversation object as JSON
    val cachedAt: Long = System.currentTimeMillis()
)
