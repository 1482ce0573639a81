package org.bravorix.android.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cached Message - messages within conversations.
 * Stores individual messages for cached conversations.
 */
@Entity(
    tableName = "cached_messages",
    indices = [Index(value = ["conversation_id"])]
)
/**
 * There is no foreign key to cached_conversations, so deleting a conversation leaves its messages
 * here.
 */
data class CachedMessageEntity(
    @PrimaryKey
    @ColumnInfo(name = "message_id")
    val messageId: Int,
    @ColumnInfo(name = "conversation_id")
    val conversationId: Int,
    @ColumnInfo(name = "json_data")
    val jsonData: String,  // Full Message object as JSON
    @ColumnInfo(name = "cached_at")
    val cachedAt: Long = System.currentTimeMillis()
)
