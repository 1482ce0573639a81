package org.bravorix.android.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.bravorix.android.core.database.entity.CachedUserEntity

/**
 * getCachedUser picks the row with the highest id. With several users cached, that is the largest
 * id, not the most recently stored one. It returns null when the table is empty.
 */
@Dao
interface UserDao {

    /** Get the current logged-in user's cached profile. */
    @Query("SELECT * FROM cached_users WHERE id = (SELECT MAX(id) FROM cached_users) LIMIT 1")
    suspend fun getCachedUser(): CachedUserEntity?

    /** Upsert the user profile (replace on PK conflict). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(user: CachedUserEntity)

    /** Delete all cached users. */
    @Query("DELETE FROM cached_users")
    suspend fun deleteAll()
}
