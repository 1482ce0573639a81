package org.bravorix.android.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached AI Session - full session data with messages.
 * The jsonData column stores the ChatSession domain object as JSON.
 */
@Entity(tableName = "cached_ai_sessions")
data class CachedAiSessionEntity(
    @PrimaryKey
    val sessionId: Int,
    val jsonData: String,  // Full ChatSession object as JSON
    val cachedAt: Long = System.currentTimeMillis()
)
