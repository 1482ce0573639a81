/*
 * Backs the offline write queue: operations are inserted under an id, read back oldest first while
 * sync_status is 'pending', then marked, retried or deleted by id. observePendingCount emits a new
 * count whenever Room sees the table change.
 */
package org.bravorix.android.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.bravorix.android.core.database.entity.PendingOperationEntity

@Dao
interface PendingOperationDao {

    @Query("SELECT * FROM pending_operations WHERE sync_status = 'pending' ORDER BY created_at ASC")
    suspend fun getPending(): List<PendingOperationEntity>

    @Query("SELECT id FROM pending_operations WHERE sync_status = 'pending'")
    suspend fun getPendingIds(): List<String>

    /** Live flow count of pending operations. */
    @Query("SELECT COUNT(*) FROM pending_operations WHERE sync_status = 'pending'")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM pending_operations WHERE sync_status = 'pending'")
    suspend fun getPendingCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(op: PendingOperationEntity)

    /**
     * Passing no reason writes NULL, clearing any earlier failure text.
     */
    @Query("UPDATE pending_operations SET sync_status = :status, failure_reason = :reason WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, reason: String? = null)

    /**
     * Stores the given count as is, so the caller must pass the new total, e.g. 3 after a third
     * failure.
     */
    @Query("UPDATE pending_operations SET retry_count = :count WHERE id = :id")
    suspend fun updateRetry(id: String, count: Int)

    @Query("DELETE FROM pending_operations WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Only 'synced' rows go; rows with any other status stay.
     */
    @Query("DELETE FROM pending_operations WHERE sync_status = 'synced'")
    suspend fun clearSynced()
}
