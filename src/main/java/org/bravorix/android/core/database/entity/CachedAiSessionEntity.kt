package org.bravorix.android.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached AI Session - full session data with messages.
 * The jsonData column stores the ChatSession domain object as JSON.
 */
@Entity(tableName = "cached_ai_sessions")
data class CachedAiSessionEntity(
    @PrimaryKey
    @ColumnInfo(name = "session_id")
    val sessionId: Int,
    @ColumnInfo(name = "json_data")
    val jsonData: String,  // Full ChatSession object as JSON
    @ColumnInfo(name = "cached_at")
    val cachedAt: Long = System.currentTimeMillis()
)
