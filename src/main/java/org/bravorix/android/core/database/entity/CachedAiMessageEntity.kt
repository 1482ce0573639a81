package org.bravorix.android.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cached AI Message - messages within AI sessions.
 * Stores individual messages for cached AI sessions.
 */
@Entity(
    tableName = "cached_ai_messages",
    indices = [Index(value = ["session_id"])]
)
/**
 * messageId alone is the key, so one id cannot exist in two sessions. sessionId is indexed for
 * per-session lookups.
 */
data class CachedAiMessageEntity(
    @PrimaryKey
    @ColumnInfo(name = "message_id")
    val messageId: String,
    @ColumnInfo(name = "session_id")
    val sessionId: Int,
    @ColumnInfo(name = "json_data")
    val jsonData: String,  // Full Message object as JSON
    @ColumnInfo(name = "cached_at")
    val cachedAt: Long = System.currentTimeMillis()
)
