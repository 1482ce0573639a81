package org.bravorix.android.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached Conversation - full conversation data with messages.
 * The jsonData column stores the Conversation domain object as JSON.
 */
@Entity(tableName = "cached_conversations")
data class CachedConversationEntity(
    @PrimaryKey
    @ColumnInfo(name = "conversation_id")
    val conversationId: Int,
    @ColumnInfo(name = "json_data")
    val jsonData: String,  // Full Conversation object as JSON
    @ColumnInfo(name = "cached_at")
    val cachedAt: Long = System.currentTimeMillis()
)
