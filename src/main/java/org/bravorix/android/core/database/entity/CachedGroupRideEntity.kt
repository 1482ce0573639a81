package org.bravorix.android.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached Group Ride - full ride data.
 * The jsonData column stores the GroupRide domain object as JSON.
 */
@Entity(tableName = "cached_group_rides")
data class CachedGroupRideEntity(
    @PrimaryKey
    @ColumnInfo(name = "ride_id")
    val rideId: Int,
    @ColumnInfo(name = "json_data")
    val jsonData: String,  // Full GroupRide object as JSON
    @ColumnInfo(name = "cached_at")
    val cachedAt: Long = System.currentTimeMillis()
)
