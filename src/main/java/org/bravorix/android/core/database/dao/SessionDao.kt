/*
 * Stores recorded sessions keyed by local_id, lists them newest recorded_at first, and purges them
 * by recorded_at cutoff or entirely.
 */
package org.bravorix.android.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.bravorix.android.core.database.entity.CachedSession

@Dao
interface SessionDao {

    /**
     * Returns only the row with local_id 0, or null if none exists; rows with other ids never come
     * back from this query.
     */
    @Query("SELECT * FROM cached_sessions WHERE local_id = 0 LIMIT 1")
    suspend fun getActive(): CachedSession?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(session: CachedSession)

    @Query("SELECT * FROM cached_sessions ORDER BY recorded_at DESC")
    suspend fun getAll(): List<CachedSession>

    @Query("DELETE FROM cached_sessions WHERE recorded_at < :before")
    suspend fun deleteOlderThan(before: Long)

    @Query("DELETE FROM cached_sessions")
    suspend fun clearAll()
}
