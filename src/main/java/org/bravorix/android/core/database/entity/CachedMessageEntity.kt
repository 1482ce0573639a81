package org.bravorix.android.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cached Message - messages within conversations.
 * Stores individual messages for cached conversations.
 */
@Entity(
    tableName = "cached_messages",
    indices = [Index(value = ["conversationId"])]
)
/**
 * There is no foreign key to cached_conversations, so deleting a conversation leaves its messages
 * here.
 */
data class CachedMessageEntity(
    @PrimaryKey
    val messageId: Int,
    val conversationId: Int,
    val jsonData: String,  // Full Message object as JSON
    val cachedAt: Long = System.currentTimeMillis()
)
