// Stand-in for the device's Health Connect store: the system service "healthconnect" of Android 14+ and
// its provider app, which Robolectric, the app's host, does not have. Health Connect itself is not
// rebuilt: the records that apps insert stay in memory, reads filter them by type and time, and the
// aggregations that the app asks for (average resting heart rate, active calories and distance totals)
// are computed from them. install() puts a new, empty store on the host; grant() is the user approving
// the app's request on the permission screen.
package org.bravorix.android.host

import android.content.AttributionSource
import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.aidl.AggregateDataRequestParcel
import android.health.connect.aidl.AggregateDataResponseParcel
import android.health.connect.aidl.IAggregateRecordsResponseCallback
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IInsertRecordsResponseCallback
import android.health.connect.aidl.IReadRecordsResponseCallback
import android.health.connect.aidl.InsertRecordsResponseParcel
import android.health.connect.aidl.ReadRecordsRequestParcel
import android.health.connect.aidl.ReadRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.internal.datatypes.InstantRecordInternal
import android.health.connect.internal.datatypes.IntervalRecordInternal
import android.health.connect.internal.datatypes.RecordInternal
import android.health.connect.internal.datatypes.utils.AggregationTypeIdMapper
import android.os.Process
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class HealthConnectStore : IHealthConnectService.Default() {
    private val records = mutableListOf<RecordInternal<*>>()

    override fun insertRecords(source: AttributionSource, parcel: RecordsParcel, callback: IInsertRecordsResponseCallback) {
        val ids = synchronized(records) {
            parcel.records.map { record ->
                record.setUuid(UUID.randomUUID()).setPackageName(source.packageName)
                    .setLastModifiedTime(System.currentTimeMillis())
                records.add(record)
                record.uuid.toString()
            }
        }
        callback.onResult(InsertRecordsResponseParcel(ids))
    }

    /** One page of the records of the asked type in the time range, by start time; the token is the next offset. */
    override fun readRecords(source: AttributionSource, request: ReadRecordsRequestParcel, callback: IReadRecordsResponseCallback) {
        val found = inRange(listOf(request.recordType), request.startTime, request.endTime).sortedBy { start(it) }
            .let { if (request.isAscending) it else it.reversed() }
        val from = request.pageToken.coerceAtLeast(0).toInt()
        val page = found.drop(from).take(request.pageSize)
        val next = if (from + page.size < found.size) (from + page.size).toLong() else -1L
        callback.onResult(ReadRecordsResponseParcel(RecordsParcel(page), next))
    }

    /** Averages and totals over the range; an interval record counts for the share of it inside the range. */
    override fun aggregateRecords(source: AttributionSource, request: AggregateDataRequestParcel, callback: IAggregateRecordsResponseCallback) {
        val results = request.aggregateIds.toList().mapNotNull { id ->
            val type = AggregationTypeIdMapper.getInstance().getAggregationTypeFor(id)
            val hits = inRange(type.applicableRecordTypeIds, request.startTime, request.endTime).ifEmpty { return@mapNotNull null }
            val values = hits.map { share(it, request.startTime, request.endTime) * value(it.toExternalRecord()) }
            id to AggregateResult(result(type, if (type.aggregateOperationType == AggregationType.AVG) values.average() else values.sum()))
                .setDataOrigins(hits.map { it.packageName }.distinct())
        }.toMap()
        callback.onResult(AggregateDataResponseParcel(listOf(AggregateRecordsResponse<Any>(results))))
    }

    private fun inRange(types: List<Int>, from: Long, to: Long) = synchronized(records) {
        records.filter { it.recordType in types && if (it is InstantRecordInternal) it.timeInMillis in from until to else start(it) < to && end(it) > from }
    }

    private fun start(r: RecordInternal<*>) = (r as? IntervalRecordInternal)?.startTimeInMillis ?: (r as InstantRecordInternal).timeInMillis

    private fun end(r: RecordInternal<*>) = (r as? IntervalRecordInternal)?.endTimeInMillis ?: (r as InstantRecordInternal).timeInMillis

    private fun share(r: RecordInternal<*>, from: Long, to: Long): Double {
        if (r !is IntervalRecordInternal || end(r) == start(r)) return 1.0
        return (minOf(end(r), to) - maxOf(start(r), from)).toDouble() / (end(r) - start(r))
    }

    private fun value(record: Record): Double = when (record) {
        is RestingHeartRateRecord -> record.beatsPerMinute.toDouble()
        is ActiveCaloriesBurnedRecord -> record.energy.inCalories
        is DistanceRecord -> record.distance.inMeters
        else -> throw UnsupportedOperationException("no aggregation for ${record.javaClass.simpleName}")
    }

    private fun result(type: AggregationType<*>, x: Double): Any = when (type.aggregateResultClass) {
        Energy::class.java -> Energy.fromCalories(x)
        Length::class.java -> Length.fromMeters(x)
        else -> Math.round(x)
    }

    companion object {
        const val PROVIDER = "com.google.android.apps.healthdata"
        private const val SERVICE = "healthconnect"

        /** Registers a new, empty store as the host's Health Connect service and installs the provider app. */
        fun install(context: Context): HealthConnectStore = HealthConnectStore().also {
            ShadowServiceManager.addBinderService(SERVICE, IHealthConnectService::class.java, it)
            shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = PROVIDER })
        }

        /** A device without Health Connect: neither the service nor the provider app. */
        fun remove(context: Context) {
            ShadowServiceManager.setServiceAvailability(SERVICE, false)
            shadowOf(context.packageManager).deletePackage(PROVIDER)
        }

        /** The user allows [permissions] for the app on Health Connect's permission screen. */
        fun grant(context: Context, permissions: Set<String>) = permissions.forEach {
            context.packageManager.grantRuntimePermission(context.packageName, it, Process.myUserHandle())
        }
    }
}
