/*
 * Caches the conversation list: insertAll replaces rows by conversation_id, getAllConversations
 * returns them newest-cached first, and deleteOlderThan or clearAll purge them.
 */
package org.bravorix.android.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.bravorix.android.core.database.entity.CachedConversationEntity

@Dao
interface ConversationDao {

    @Query("SELECT * FROM cached_conversations ORDER BY cached_at DESC")
    suspend fun getAllConversations(): List<CachedConversationEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(convs: List<CachedConversationEntity>)

    /**
     * Rows with cached_at equal to before are kept; messages in cached_messages are not touched.
     */
    @Query("DELETE FROM cached_conversations WHERE cached_at < :before")
    suspend fun deleteOlderThan(before: Long)

    @Query("DELETE FROM cached_conversations")
    suspend fun clearAll()
}
