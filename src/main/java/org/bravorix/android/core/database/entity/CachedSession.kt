package org.bravorix.android.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached Session - represents an AI chat session.
 * Stored under local_id; recorded_at is the last activity time that pruning goes by.
 */
@Entity(tableName = "cached_sessions")
data class CachedSession(
    @PrimaryKey
    @ColumnInfo(name = "local_id")
    val sessionId: Int,
    val summary: String?,
    @ColumnInfo(name = "message_count")
    val messageCount: Int,
    @ColumnInfo(name = "is_active")
    val isActive: Boolean,
    @ColumnInfo(name = "recorded_at")
    val lastActivityAt: Long?,  // epoch millis
    @ColumnInfo(name = "cached_at")
    val cachedAt: Long = System.currentTimeMillis()
)
