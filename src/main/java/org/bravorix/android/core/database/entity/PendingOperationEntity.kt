package org.bravorix.android.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An upload queued while offline, replayed by SyncWorker. [payload] is the operation's JSON;
 * [syncStatus] is pending, uploading, synced or failed.
 */
@Entity(tableName = "pending_operations")
data class PendingOperationEntity(
    @PrimaryKey
    val id: String,
    @ColumnInfo(name = "operation_type")
    val operationType: String,
    val payload: String,
    @ColumnInfo(name = "sync_status", defaultValue = "pending")
    val syncStatus: String = "pending",
    @ColumnInfo(name = "retry_count", defaultValue = "0")
    val retryCount: Int = 0,
    @ColumnInfo(name = "failure_reason")
    val failureReason: String? = null,
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
    @ColumnInfo(name = "club_ids_json", defaultValue = "[]")
    val clubIdsJson: String = "[]",
    val latitude: Double? = null,
    val longitude: Double? = null,
    @ColumnInfo(name = "location_name")
    val locationName: String? = null,
)
