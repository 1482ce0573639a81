package org.bravorix.android.core.sync

import android.util.Log
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import org.bravorix.android.core.database.dao.AiCacheDao
import org.bravorix.android.core.database.dao.ConversationDao
import org.bravorix.android.core.database.dao.FeedDao
import org.bravorix.android.core.database.dao.GroupRideDao
import org.bravorix.android.core.database.dao.MessageDao
import org.bravorix.android.core.database.dao.SessionDao

/**
 * Deletes rows older than 7 days from every offline cache.
 *
 * Per-store delete failures are non-fatal: each failure is logged as a
 * warning and pruning continues with the remaining stores.
 */
@Singleton
class CachePruningService @Inject constructor(
    private val feedDao: FeedDao,
    private val groupRideDao: GroupRideDao,
    private val conversationDao: ConversationDao,
    private val messageDao: MessageDao,
    private val sessionDao: SessionDao,
    private val aiCacheDao: AiCacheDao
) {

    companion object {
        private const val TAG = "CachePruning"
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The 7L makes the constant a Long, matching
         * currentTimeMillis().
         */
        private const val SEVEN_DAYS_MS = 7L * 24 * 60 * 60 * 1000
    }

    /**
     * Prunes all cache entries older than 7 days. Safe to call
     * multiple times — each invocation recomputes the cutoff.
     */
    suspend fun pruneIfNeeded() {
        // The cutoff is taken once, so every store is pruned against the same instant however long
        // the deletes take. It follows the wall clock, so changing the device time moves which
        // rows count as old.
        val cutoff = System.currentTimeMillis() - SEVEN_DAYS_MS
        Log.d(TAG, "Pruning cached data older than ${Date(cutoff)}")

        // Non-fatal per-store deletes — log failures but continue
        // pruning other stores so one broken DAO doesn't block the rest.
        try { feedDao.deleteOlderThan(cutoff) } catch (e: Throwable) { Log.w(TAG, "Feed prune failed: ${e.message}") }
        try { groupRideDao.deleteOlderThan(cutoff) } catch (e: Throwable) { Log.w(TAG, "GroupRide prune failed: ${e.message}") }
        try { conversationDao.deleteOlderThan(cutoff) } catch (e: Throwable) { Log.w(TAG, "Conversation prune failed: ${e.message}") }
        try { messageDao.deleteOlderThan(cutoff) } catch (e: Throwable) { Log.w(TAG, "Message prune failed: ${e.message}") }
        try { sessionDao.deleteOlderThan(cutoff) } catch (e: Throwable) { Log.w(TAG, "Session prune failed: ${e.message}") }
        // AI sessions and AI messages are pruned by separate calls, so either can fail without
        // stopping the other.
        try { aiCacheDao.deleteSessionsOlderThan(cutoff) } catch (e: Throwable) { Log.w(TAG, "AI session prune failed: ${e.message}") }
        try { aiCacheDao.deleteMessagesOlderThan(cutoff) } catch (e: Throwable) { Log.w(TAG, "AI message prune failed: ${e.message}") }

        // This is logged even when some stores failed. Failures show only as the warnings above.
        Log.d(TAG, "Cache pruning complete")
    }
}
