/*
 * Reads and writes the AI chat cache: sessions come back newest-cached first, messages for one
 * session oldest-cached first, and both tables are filled by REPLACE inserts and purged by a
 * cached_at cutoff. Sessions and messages live in separate tables with no cascade, so clearing or
 * aging one leaves the other untouched, and both must be cleared to empty the cache.
 */
package org.bravorix.android.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.bravorix.android.core.database.entity.CachedAiMessageEntity
import org.bravorix.android.core.database.entity.CachedAiSessionEntity

/**
 * Read/write access to cached AI chat sessions and messages.
 */
@Dao
interface AiCacheDao {

    // --- Sessions ---------------------------------------------------------------

    @Query("SELECT * FROM cached_ai_sessions WHERE session_id = :id LIMIT 1")
    suspend fun getSessionById(id: Int): CachedAiSessionEntity?

    @Query("SELECT * FROM cached_ai_sessions ORDER BY cached_at DESC")
    suspend fun getAllSessions(): List<CachedAiSessionEntity>

    /**
     * REPLACE removes any row with the same session_id and inserts the new one, so the stored
     * cached_at becomes the new entity's value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSessions(sessions: List<CachedAiSessionEntity>)

    /**
     * Strict comparison: a row cached exactly at before is kept.
     */
    @Query("DELETE FROM cached_ai_sessions WHERE cached_at < :before")
    suspend fun deleteSessionsOlderThan(before: Long)

    @Query("DELETE FROM cached_ai_sessions")
    suspend fun clearAllSessions()

    // --- Messages ---------------------------------------------------------------

    @Query("SELECT * FROM cached_ai_messages WHERE session_id = :sessionId ORDER BY cached_at ASC")
    suspend fun getMessagesBySession(sessionId: Int): List<CachedAiMessageEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<CachedAiMessageEntity>)

    /**
     * Removes only messages; the session row stays.
     */
    @Query("DELETE FROM cached_ai_messages WHERE session_id = :sessionId")
    suspend fun deleteSessionMessages(sessionId: Int)

    @Query("DELETE FROM cached_ai_messages WHERE cached_at < :before")
    suspend fun deleteMessagesOlderThan(before: Long)

    @Query("DELETE FROM cached_ai_messages")
    suspend fun clearAllMessages()
}
