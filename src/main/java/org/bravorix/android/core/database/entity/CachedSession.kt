package org.bravorix.android.core.database.entity

import androidx.room.PrimaryKey

/**
 * Cached Session - represents an AI chat session.
 */
data class CachedSession(
    @PrimaryKey
    val sessionId: Int,
    val summary: String?,
    val messageCount: Int,
    val isActive: Boolean,
    val lastActivityAt: Long?,  // epoch millis
    val cachedAt: Long = System.currentTimeMillis()
)
