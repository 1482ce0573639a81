/*
 * Caches group rides by ride_id: insertAll overwrites rows with matching ids, reads return one
 * ride or all rides newest-cached first, and deletes purge by cached_at or wholesale.
 */
package org.bravorix.android.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.bravorix.android.core.database.entity.CachedGroupRideEntity

@Dao
interface GroupRideDao {

    /**
     * ride_id is the primary key, so this yields at most one row, or null when the ride was never
     * cached.
     */
    @Query("SELECT * FROM cached_group_rides WHERE ride_id = :id")
    suspend fun getRideById(id: Int): CachedGroupRideEntity?

    @Query("SELECT * FROM cached_group_rides ORDER BY cached_at DESC")
    suspend fun getAllRides(): List<CachedGroupRideEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rides: List<CachedGroupRideEntity>)

    @Query("DELETE FROM cached_group_rides WHERE cached_at < :before")
    suspend fun deleteOlderThan(before: Long)

    @Query("DELETE FROM cached_group_rides")
    suspend fun clearAll()
}
