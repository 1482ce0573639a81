package org.bravorix.android.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cached Feed Item - stores generic activity feed data.
 * 
 * Uses a generic JSON storage approach to handle the many different
 * feed item types. The type discrimination happens at read time.
 * 
 * - Stores all feed items as JSON strings with a stable composite key
 * - Full JSON can be deserialized when needed for rendering
 */
@Entity(
    tableName = "cached_feed_items",
    indices = [
        Index(value = ["product_created_at"]),
        Index(value = ["stable_id"], unique = true)
    ]
)
/**
 * Order rows by timestamp, the item's own time, not cachedAt, which is set when the object is
 * built. stableId must differ across item types, since two items sharing one cannot both be
 * stored.
 */
data class CachedFeedItem(
    /** Stable composite key, e.g. "coffee_123", "ride_456_joined" */
    @PrimaryKey
    @ColumnInfo(name = "stable_id")
    val stableId: String,
    
    /** Serialized JSON of the domain model */
    @ColumnInfo(name = "json_data")
    val jsonData: String,
    
    /** Timestamp as epoch milliseconds for ordering */
    @ColumnInfo(name = "product_created_at")
    val timestamp: Long,
    
    /** When this was cached */
    @ColumnInfo(name = "cached_at")
    val cachedAt: Long = System.currentTimeMillis()
)
