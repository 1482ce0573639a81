/*
 * Caches chat messages per conversation, replacing by message_id on insert and purging by age, by
 * conversation or entirely.
 */
package org.bravorix.android.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.bravorix.android.core.database.entity.CachedMessageEntity

@Dao
interface MessageDao {

    /**
     * Ascending order with the limit returns the earliest-cached rows: with 80 cached messages and
     * the default 50, the 30 most recently cached are left out.
     */
    @Query("SELECT * FROM cached_messages WHERE conversation_id = :conversationId ORDER BY cached_at ASC LIMIT :limit")
    suspend fun getMessagesByConversation(conversationId: Int, limit: Int = 50): List<CachedMessageEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(msgs: List<CachedMessageEntity>)

    @Query("DELETE FROM cached_messages WHERE cached_at < :before")
    suspend fun deleteOlderThan(before: Long)

    @Query("DELETE FROM cached_messages WHERE conversation_id = :conversationId")
    suspend fun deleteByConversation(conversationId: Int)

    @Query("DELETE FROM cached_messages")
    suspend fun clearAll()
}
