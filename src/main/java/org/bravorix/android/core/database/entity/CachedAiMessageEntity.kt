package org.bravorix.android.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cached AI Message - messages within AI sessions.
 * Stores individual messages for cached AI sessions.
 */
@Entity(
    tableName = "cached_ai_messages",
    indices = [Index(value = ["sessionId"])]
)
/**
 * messageId alone is the key, so one id cannot exist in two sessions. sessionId is indexed for
 * per-session lookups.
 */
data class CachedAiMessageEntity(
    @PrimaryKey
    val messageId: String,
    val sessionId: Int,
    val jsonData: String,  // Full Message object as JSON
    val cachedAt: Long = System.currentTimeMillis()
)
