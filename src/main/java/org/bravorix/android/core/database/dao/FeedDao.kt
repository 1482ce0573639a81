package org.bravorix.android.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.bravorix.android.core.database.entity.CachedFeedItem

/**
 * getItems returns at most 500 rows by default, ordered by product_created_at, not cache time.
 * getLatestCacheTime returns null when the table is empty, because MAX over no rows is NULL.
 */
@Dao
interface FeedDao {

    /** Get cached feed items, newest first. */
    @Query("SELECT * FROM cached_feed_items ORDER BY product_created_at DESC LIMIT :limit")
    suspend fun getItems(limit: Int = 500): List<CachedFeedItem>

    /** Get the most recent cache timestamp. */
    @Query("SELECT MAX(cached_at) FROM cached_feed_items")
    suspend fun getLatestCacheTime(): Long?

    /** Bulk insert/replace feed items. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CachedFeedItem>)

    /** Remove cached items older than cutoff. */
    @Query("DELETE FROM cached_feed_items WHERE cached_at < :before")
    suspend fun deleteOlderThan(before: Long)

    /** Remove all cached feed items. */
    @Query("DELETE FROM cached_feed_items")
    suspend fun clearAll()

    /** Count cached items. */
    @Query("SELECT COUNT(*) FROM cached_feed_items")
    suspend fun getItemCount(): Int
}
