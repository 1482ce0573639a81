package org.bravorix.android.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached Group Ride - full ride data.
 * The jsonData column stores the GroupRide domain object as JSON.
 */
@Entity(tableName = "cached_group_rides")
data class CachedGroupRideEntity(
    @PrimaryKey
    val rideId: Int,
    val jsonData: String,  // Full GroupRide object as JSON
    val cachedAt: Long = System.currentTimeMillis()
)
