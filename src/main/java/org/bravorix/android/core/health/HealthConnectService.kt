/*
 * Reads a user's recovery and training data from Health Connect and writes ride workouts back to
 * it. Every method shares one lazily created client. When Health Connect is unavailable, each
 * reader returns null or an empty list, and readers turn query exceptions into the same empty
 * results. fetchAllData runs the four recent-window readers in parallel, and
 * calculateRecoveryScore turns their combined HealthData into points and a status. The per-day
 * readers take a calendar date and resolve it in the system time zone. Callers should request the
 * set from getPermissionsContract and check hasPermissions before reading, because a missing grant
 * shows up here only as an empty result.
 */
package org.bravorix.android.core.health

import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Hilt scopes this class as a singleton, so the app shares one lazy client and one permission set.
 */
@Singleton
class HealthConnectService @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * The initializer runs on first access only, so the result of isAvailable at that moment is
     * kept for this instance's life. Kotlin's default lazy mode runs it once even when the four
     * parallel readers in fetchAllData touch it together.
     */
    private val healthConnectClient: HealthConnectClient? by lazy {
        if (isAvailable()) {
            HealthConnectClient.getOrCreate(context)
        } else {
            null
        }
    }

    /**
     * This set is both what callers should request and what hasPermissions requires in full.
     * Adding a type here makes hasPermissions return false for a user who granted only the earlier
     * set, until they grant the new one.
     */
    private val requiredPermissions = setOf(
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        // Training data permissions
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getWritePermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(Vo2MaxRecord::class),
        // Read with each exercise session, and written with a ride workout
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getWritePermission(DistanceRecord::class),
        HealthPermission.getWritePermission(TotalCaloriesBurnedRecord::class)
    )

    /**
     * Returns the exact set that hasPermissions checks, so the permission request and the check
     * cannot drift apart.
     */
    fun getPermissionsContract() = requiredPermissions

    /**
     * Returns false below API 28 without calling getSdkStatus. Any status other than
     * SDK_AVAILABLE, such as an update being required, also counts as false.
     */
    fun isAvailable(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false
        }
        val status = HealthConnectClient.getSdkStatus(context)
        return status == HealthConnectClient.SDK_AVAILABLE
    }

    /**
     * Looks the package up by name only; getPackageInfo throws when it is absent, which becomes
     * false. An installed app that still reports an update as required gives true here but false
     * from isAvailable.
     */
    fun isHealthConnectInstalled(): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.google.android.apps.healthdata", 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * containsAll means every entry, write permissions included, must be granted. A partial grant
     * returns false even if some reads would work. A null client also returns false.
     */
    suspend fun hasPermissions(): Boolean {
        val client = healthConnectClient ?: return false
        val granted = client.permissionController.getGrantedPermissions()
        return granted.containsAll(requiredPermissions)
    }

    /**
     * Uses a rolling window of 604,800 seconds ending now, not seven calendar days. The aggregate
     * result holds no BPM_AVG entry when no records fall in range, so the result is null then.
     */
    suspend fun readRestingHeartRate(): Double? {
        val client = healthConnectClient ?: return null
        val endTime = Instant.now()
        val startTime = endTime.minusSeconds(7 * 24 * 60 * 60) // Last 7 days

        return try {
            val response = client.aggregate(
                AggregateRequest(
                    metrics = setOf(RestingHeartRateRecord.BPM_AVG),
                    timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                )
            )
            // BPM_AVG comes back as a Long, so the average is already whole beats before
            // conversion.
            response[RestingHeartRateRecord.BPM_AVG]?.toDouble()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each RMSSD record in the last seven days counts equally, whatever its time; for example, 30,
     * 50 and 70 ms give 50.0.
     */
    suspend fun readHRV(): Double? {
        val client = healthConnectClient ?: return null
        val endTime = Instant.now()
        val startTime = endTime.minusSeconds(7 * 24 * 60 * 60) // Last 7 days

        return try {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = HeartRateVariabilityRmssdRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                )
            )
            // The empty check is needed because average() of an empty list returns NaN rather than
            // null.
            if (response.records.isEmpty()) null
            else response.records.map { it.heartRateVariabilityMillis }.average()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Covers yesterday's local calendar day and clips each session to it. A session from 22:00 two
     * days ago to 06:00 yesterday adds 6 hours. A session from 23:00 yesterday to 07:00 today adds
     * only 1 hour.
     */
    suspend fun readSleepHours(): Double? {
        val client = healthConnectClient ?: return null
        val today = LocalDate.now(ZoneId.systemDefault())
        val startOfYesterday = today.minusDays(1)
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
        val startOfToday = today
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()

        return try {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = SleepSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(startOfYesterday, startOfToday)
                )
            )
            if (response.records.isEmpty()) null
            else {
                val totalMillis = response.records.sumOf { record ->
                    val sleepStart = maxOf(record.startTime, startOfYesterday)
                    val sleepEnd = minOf(record.endTime, startOfToday)
                    // Gives zero for a session whose clipped end is not after its clipped start,
                    // so such a session never lowers the total.
                    Duration.between(sleepStart, sleepEnd).toMillis().coerceAtLeast(0)
                }
                // Divides by 3,600,000 ms per hour; for example, 27,000,000 ms gives 7.5 hours.
                totalMillis / (1000.0 * 60 * 60) // Convert to hours
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Sums active calories from local midnight until now and returns kilocalories, or null when
     * the aggregate has no entry.
     */
    suspend fun readActiveCalories(): Double? {
        val client = healthConnectClient ?: return null
        val today = LocalDate.now(ZoneId.systemDefault())
        val startOfToday = today
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
        val now = Instant.now()

        return try {
            val response = client.aggregate(
                AggregateRequest(
                    metrics = setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(startOfToday, now)
                )
            )
            response[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories
        } catch (e: Exception) {
            null
        }
    }

    /**
     * coroutineScope returns only after all four readers finish. Each reader catches its own query
     * exceptions, so one failing source leaves only its field null.
     */
    suspend fun fetchAllData(): HealthData = coroutineScope {
        // Fetch all data in parallel
        val rhr = async { readRestingHeartRate() }
        val hrv = async { readHRV() }
        val sleep = async { readSleepHours() }
        val calories = async { readActiveCalories() }

        // Await results
        HealthData(
            restingHeartRate = rhr.await(),
            heartRateVariability = hrv.await(),
            sleepHours = sleep.await(),
            activeCalories = calories.await()
        )
    }

    /**
     * Starts at 70 and adds or subtracts points for each metric. A missing metric adds a note but
     * no points, so with no data the score is 70 and the status GOOD. factors always ends with
     * exactly three entries, one per metric. Example: HRV 35 gives −15, sleep 8.2 h gives +5 and
     * RHR 48 gives +5, for 65 and GOOD. With these weights the score already stays between 0 and
     * 90.
     */
    suspend fun calculateRecoveryScore(): RecoveryScore {
        val data = fetchAllData()

        // Simple recovery scoring algorithm
        var score = 70 // Base score
        val factors = mutableListOf<String>()

        // HRV: Higher is better
        data.heartRateVariability?.let { hrv ->
            when {
                // Branches are tested in order, so the bands are below 20, 20 to below 40, 40 to
                // 60 (normal, including exactly 60) and above 60.
                hrv < 20 -> {
                    score -= 30
                    factors.add("Very low HRV (${hrv.toInt()}ms)")
                }
                hrv < 40 -> {
                    score -= 15
                    factors.add("Below average HRV (${hrv.toInt()}ms)")
                }
                hrv > 60 -> {
                    score += 10
                    factors.add("Excellent HRV (${hrv.toInt()}ms)")
                }
                else -> factors.add("Normal HRV (${hrv.toInt()}ms)")
            }
        } ?: factors.add("HRV data not available")

        // Sleep: longer is better
        data.sleepHours?.let { sleep ->
            when {
                // The bands are below 6, 6 to below 7, 7 to below 8 (adequate) and 8 or more.
                // String.format uses the default locale, so the decimal separator can be a comma.
                sleep < 6 -> {
                    score -= 25
                    factors.add("Poor sleep (${String.format("%.1f", sleep)}h)")
                }
                sleep < 7 -> {
                    score -= 10
                    factors.add("Below average sleep (${String.format("%.1f", sleep)}h)")
                }
                sleep >= 8 -> {
                    score += 5
                    factors.add("Great sleep (${String.format("%.1f", sleep)}h)")
                }
                else -> factors.add("Adequate sleep (${String.format("%.1f", sleep)}h)")
            }
        } ?: factors.add("Sleep data not available")

        // Resting HR: Lower is generally better
        data.restingHeartRate?.let { rhr ->
            when {
                // Above 70 is elevated, below 50 is excellent, and 50 to 70 inclusive is normal.
                rhr > 70 -> {
                    score -= 15
                    factors.add("Elevated resting HR (${rhr.toInt()} bpm)")
                }
                rhr < 50 -> {
                    score += 5
                    factors.add("Excellent resting HR (${rhr.toInt()} bpm)")
                }
                else -> factors.add("Normal resting HR (${rhr.toInt()} bpm)")
            }
        } ?: factors.add("Resting HR data not available")

        // Clamp score to 0-100
        score = score.coerceIn(0, 100)

        // Thresholds apply to the clamped score; for example, 79 gives GOOD and 80 gives OPTIMAL.
        val status = when {
            score >= 80 -> RecoveryStatus.OPTIMAL
            score >= 60 -> RecoveryStatus.GOOD
            score >= 40 -> RecoveryStatus.MODERATE
            else -> RecoveryStatus.POOR
        }

        return RecoveryScore(score, status, factors)
    }

    /**
     * Like readRestingHeartRate, but covers one local day from midnight to the next midnight.
     * Since both ends come from atStartOfDay, a daylight-saving change makes the span 23 or 25
     * hours.
     */
    suspend fun readRestingHeartRateForDay(date: LocalDate): Double? {
        val client = healthConnectClient ?: return null
        val startOfDay = date.atStartOfDay(ZoneId.systemDefault()).toInstant()
        val endOfDay = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()

        return try {
            val response = client.aggregate(
                AggregateRequest(
                    metrics = setOf(RestingHeartRateRecord.BPM_AVG),
                    timeRangeFilter = TimeRangeFilter.between(startOfDay, endOfDay)
                )
            )
            response[RestingHeartRateRecord.BPM_AVG]?.toDouble()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Takes an equal-weight mean of the day's RMSSD records, or null when there are none.
     */
    suspend fun readHRVForDay(date: LocalDate): Double? {
        val client = healthConnectClient ?: return null
        val startOfDay = date.atStartOfDay(ZoneId.systemDefault()).toInstant()
        val endOfDay = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()

        return try {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = HeartRateVariabilityRmssdRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(startOfDay, endOfDay)
                )
            )
            if (response.records.isEmpty()) null
            else response.records.map { it.heartRateVariabilityMillis }.average()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Queries from midnight before the date to midnight after it, then keeps only sessions ending
     * on the date. Sessions are not clipped here, unlike readSleepHours. For date D, a session
     * from 23:00 on D−1 to 07:00 on D counts all 8 hours. A session from 23:00 on D to 07:00 on
     * D+1 is dropped.
     */
    suspend fun readSleepHoursForDay(date: LocalDate): Double? {
        val client = healthConnectClient ?: return null
        // Range spans the previous day and this day to include overnight sleep
        val startOfDay = date.minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()
        val endOfDay = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()

        return try {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = SleepSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(startOfDay, endOfDay)
                )
            )
            // The day's sleep is the sessions that end on it: the night before it and any naps,
            // not the night that runs into the next day.
            val dayStart = date.atStartOfDay(ZoneId.systemDefault()).toInstant()
            // An end time exactly at dayStart is kept, and one exactly at the next midnight is
            // dropped.
            val sessions = response.records.filter { it.endTime >= dayStart && it.endTime < endOfDay }
            if (sessions.isEmpty()) null
            else {
                // Sessions are summed at full length without clipping.
                val totalMillis = sessions.sumOf { record ->
                    Duration.between(record.startTime, record.endTime).toMillis().coerceAtLeast(0)
                }
                totalMillis / (1000.0 * 60 * 60)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Averages every weight record of the day in kilograms, then rounds to one decimal. For
     * example, 72.34 and 72.50 average 72.42, which becomes round(724.2) = 724, so 72.4.
     */
    suspend fun readWeightForDay(date: LocalDate): Double? {
        val client = healthConnectClient ?: return null
        val startOfDay = date.atStartOfDay(ZoneId.systemDefault()).toInstant()
        val endOfDay = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()

        return try {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = WeightRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(startOfDay, endOfDay)
                )
            )
            if (response.records.isEmpty()) null
            else {
                // Return average weight for the day
                response.records.map { it.weight.inKilograms }.average().let {
                    // Round to 1 decimal place
                    Math.round(it * 10) / 10.0
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the day's latest measurement, not an average. maxByOrNull gives null for no records,
     * so no separate empty check is needed. For example, 48.26 becomes round(482.6) = 483, so
     * 48.3.
     */
    suspend fun readVo2MaxForDay(date: LocalDate): Double? {
        val client = healthConnectClient ?: return null
        val startOfDay = date.atStartOfDay(ZoneId.systemDefault()).toInstant()
        val endOfDay = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()

        return try {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = Vo2MaxRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(startOfDay, endOfDay)
                )
            )
            response.records.maxByOrNull { it.time }?.let {
                // Round to 1 decimal place
                Math.round(it.vo2MillilitersPerMinuteKilogram * 10) / 10.0
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * For each session, runs three more queries over its start-to-end span one after another, so N
     * sessions cost 1 + 3N calls. The aggregates count any records in that interval, not only
     * those linked to the session. If the outer read fails, the result is an empty list. If one
     * metric fails, only that field is null.
     */
    suspend fun readExerciseSessions(startTime: Instant, endTime: Instant): List<ExerciseSessionData> {
        val client = healthConnectClient ?: return emptyList()

        return try {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = ExerciseSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
                )
            )

            response.records.map { session ->
                // Get additional metrics for this session
                val distance = try {
                    // Sums DISTANCE_TOTAL over the session span and returns meters, or null when
                    // there is no distance data.
                    client.aggregate(
                        AggregateRequest(
                            metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
                            timeRangeFilter = TimeRangeFilter.between(session.startTime, session.endTime)
                        )
                    )[DistanceRecord.DISTANCE_TOTAL]?.inMeters
                } catch (e: Exception) { null }

                // Sums active calories, not total calories, over the session span and returns
                // kilocalories.
                val calories = try {
                    client.aggregate(
                        AggregateRequest(
                            metrics = setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                            timeRangeFilter = TimeRangeFilter.between(session.startTime, session.endTime)
                        )
                    )[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories
                } catch (e: Exception) { null }

                // Flattens samples from all heart-rate records, so a record with more samples
                // weighs more in the average. For example, samples 120, 140 and 160 give an
                // average of 140.0 and a max of 160.0.
                val (avgHr, maxHr) = try {
                    val hrResponse = client.readRecords(
                        ReadRecordsRequest(
                            recordType = HeartRateRecord::class,
                            timeRangeFilter = TimeRangeFilter.between(session.startTime, session.endTime)
                        )
                    )
                    val allSamples = hrResponse.records.flatMap { it.samples }
                    if (allSamples.isEmpty()) {
                        Pair(null, null)
                    } else {
                        Pair(
                            allSamples.map { it.beatsPerMinute.toDouble() }.average(),
                            allSamples.maxOf { it.beatsPerMinute.toDouble() }
                        )
                    }
                } catch (e: Exception) { Pair(null, null) }

                ExerciseSessionData(
                    exerciseType = session.exerciseType,
                    startTime = session.startTime,
                    endTime = session.endTime,
                    distanceMeters = distance,
                    caloriesBurned = calories,
                    averageHeartRate = avgHr,
                    maxHeartRate = maxHr
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Writes one biking session, plus distance and total-calorie records over the same interval
     * when those values are given. With no client this throws IllegalStateException. Unlike the
     * readers, it does not catch insert failures, so they reach the caller. Zone offsets are left
     * null on every record.
     */
    suspend fun writeWorkout(
        startTime: Instant,
        endTime: Instant,
        distanceMeters: Double?,
        calories: Double?,
        title: String?
    ) {
        val client = healthConnectClient ?: throw IllegalStateException("Health Connect not available")

        // Typed as Record so session, distance and calorie records can go in one batch.
        val records = mutableListOf<Record>()

        // Exercise session record
        records.add(
            ExerciseSessionRecord(
                startTime = startTime,
                startZoneOffset = null,
                endTime = endTime,
                endZoneOffset = null,
                exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
                title = title,
                metadata = Metadata.unknownRecordingMethod()
            )
        )

        // Distance record if available
        distanceMeters?.let {
            records.add(
                DistanceRecord(
                    startTime = startTime,
                    startZoneOffset = null,
                    endTime = endTime,
                    endZoneOffset = null,
                    distance = Length.meters(it),
                    metadata = Metadata.unknownRecordingMethod()
                )
            )
        }

        // Calories record if available
        calories?.let {
            records.add(
                TotalCaloriesBurnedRecord(
                    startTime = startTime,
                    startZoneOffset = null,
                    endTime = endTime,
                    endZoneOffset = null,
                    energy = Energy.kilocalories(it),
                    metadata = Metadata.unknownRecordingMethod()
                )
            )
        }

        // Sends all records in a single insertRecords call, not one call per record.
        client.insertRecords(records)
    }
}
