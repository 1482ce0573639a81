/*
 * Checks two pieces of background work against the Room database from FeedTestKit under
 * Robolectric. The cache pruning service is called directly, and SyncWorker is enqueued through
 * WorkManager. The pruning test seeds rows on both sides of a one-week cutoff and reads back which
 * rows remain. The sync test seeds pending operations with different retry counts, then polls the
 * raw table until both rows reach their expected state.
 */
package org.bravorix.android.core.sync

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.bravorix.android.awaitUntil
import org.bravorix.android.core.database.entity.CachedFeedItem
import org.bravorix.android.core.database.entity.CachedGroupRideEntity
import org.bravorix.android.core.database.entity.PendingOperationEntity
import org.bravorix.android.features.feed.FeedTestKit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private val kit = FeedTestKit()
    /**
     * Milliseconds in one day (86,400,000), used to place cached rows 6 and 8 days before now.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun pruningDropsCachesOlderThanAWeekAndKeepsTheRest() {
        val now = System.currentTimeMillis()
        runBlocking {
            // With the last argument as the timestamp, "old" is 8 days back and "new" 6, so only
            // "old" is past a one-week cutoff.
            kit.db.feedDao().insertAll(listOf(CachedFeedItem("old", "{}", 1, now - 8 * day), CachedFeedItem("new", "{}", 2, now - 6 * day)))
            kit.db.groupRideDao().insertAll(listOf(CachedGroupRideEntity(1, "{}", now - 8 * day), CachedGroupRideEntity(2, "{}", now)))
            kit.app.component.cachePruningService().pruneIfNeeded()
            assertEquals(listOf("new"), kit.db.feedDao().getItems().map { it.stableId })
            assertEquals(listOf(2), kit.db.groupRideDao().getAllRides().map { it.rideId })
        }
    }

    @Test
    fun aRejectedUploadKeepsItsRetryCountUntilTheLastTryFailsIt() {
        kit.signInRider()
        val comment = """{"target_type":"feed_post","target_id":987654,"content":"lost"}"""
        runBlocking {
            // The first row keeps the default retry count. After one rejected upload it is
            // expected to stay pending at 1, while the row starting at 2 reaches 3 and is marked
            // failed.
            kit.db.pendingOperationDao().insert(PendingOperationEntity(id = "first", operationType = "comment", payload = comment, createdAt = 1))
            kit.db.pendingOperationDao().insert(PendingOperationEntity(id = "last", operationType = "comment", payload = comment, retryCount = 2, createdAt = 2))
        }
        WorkManager.getInstance(kit.app).enqueue(OneTimeWorkRequestBuilder<SyncWorker>().build())

        // Reads straight from SQLite, sorted by id, as "id status count" strings so both rows are
        // compared in one list.
        fun rows() = kit.db.openHelper.readableDatabase
            .query("SELECT id, sync_status, retry_count FROM pending_operations ORDER BY id").use { c ->
                generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getString(1)} ${c.getInt(2)}" else null }.toList()
            }
        awaitUntil { rows() == listOf("first pending 1", "last failed 3") }
    }
}
