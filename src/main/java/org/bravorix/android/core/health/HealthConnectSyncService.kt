package org.bravorix.android.core.health

import android.content.Context
import android.content.SharedPreferences
import androidx.health.connect.client.records.ExerciseSessionRecord
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.bravorix.android.core.network.ApiService

/**
 * Pushes Health Connect data to the backend.
 *
 * - Reads daily records (RHR, HRV, sleep, weight, VO2max) and posts them to the backend
 * - Reads workout/exercise sessions and posts them along with the daily records
 * - Tracks the last sync time and whether the initial backfill has been done
 * - Disconnect capability
 */
@Singleton
class HealthConnectSyncService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val healthConnectService: HealthConnectService,
    private val apiService: ApiService
) {
    companion object {
        private const val PREFS_NAME = "health_connect_sync"
        private const val KEY_LAST_SYNC = "last_sync_timestamp"
        private const val KEY_INITIAL_BACKFILL_DONE = "initial_backfill_done"
    }

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getLastSyncTime(): Long? {
        // -1 stands for "never synced", so a stored value of -1 also reads as null.
        val ts = prefs.getLong(KEY_LAST_SYNC, -1L)
        return if (ts == -1L) null else ts
    }

    fun isInitialBackfillDone(): Boolean {
        return prefs.getBoolean(KEY_INITIAL_BACKFILL_DONE, false)
    }

    /**
     * Perform a full sync: reads daily records + workouts and posts to backend.
     *
     * - First run: last 365 days of daily records
     * - Subsequent runs: last 7 days of daily records
     * - Workouts cover the same range as the daily records, capped at 30 days
     *
     * @param daysBack Override daily record range (default: 365 for initial, 7 for incremental)
     * @return Result with count of daily records and workouts synced
     */
    suspend fun syncToBackend(daysBack: Int? = null): Result<SyncResult> {
        return try {
            if (!healthConnectService.isAvailable()) {
                return Result.failure(Exception("Health Connect not available"))
            }
            if (!healthConnectService.hasPermissions()) {
                return Result.failure(Exception("Health Connect permissions not granted"))
            }

            // The backfill flag is set only after a successful post, so a failed first run tries
            // the full 365-day range again next time. An explicit daysBack on a first run still
            // marks the backfill as done once it succeeds.
            val isInitialBackfill = !isInitialBackfillDone()
            val effectiveDaysBack = daysBack ?: if (isInitialBackfill) 365 else 7

            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            val formatter = DateTimeFormatter.ISO_LOCAL_DATE
            val dailyRecords = mutableListOf<Map<String, Any>>()

            // ── Read daily health metrics ─────────────────────────────────────

            for (i in 0 until effectiveDaysBack) {
                val day = today.minusDays(i.toLong())

                val record = buildDailyRecord(day, formatter)
                if (record != null) {
                    dailyRecords.add(record)
                }
            }

            // ── Read workout/exercise sessions ─────────────────────────────────
            // Sync workouts from last 30 days (or same range as daily records, capped at 30)

            val workoutDaysBack = effectiveDaysBack.coerceAtMost(30)
            // The daily loop covers today and the days before it, effectiveDaysBack days in all.
            // Workouts start at midnight workoutDaysBack days ago, so they cover one extra day.
            // For example, with 7, daily records run from today back to today-6, while workouts
            // run from the start of today-7 until now.
            val workoutStart = today.minusDays(workoutDaysBack.toLong())
                .atStartOfDay(zone)
                .toInstant()
            val workoutEnd = Instant.now()

            val sessions = healthConnectService.readExerciseSessions(workoutStart, workoutEnd)
            val workouts = sessions.map { session -> buildWorkoutRecord(session) }

            // ── Build sync payload ────────────────────────────────────────────

            val syncPayload = mutableMapOf<String, Any>(
                "source" to "health_connect",
                "daily_records" to dailyRecords
            )
            // daily_records is always sent, even when empty. The workouts key is sent only when
            // there is at least one session.
            if (workouts.isNotEmpty()) {
                syncPayload["workouts"] = workouts
            }

            val response = apiService.syncHealthData(toJson(syncPayload).jsonObject)

            if (response.isSuccessful) {
                // apply() writes asynchronously. Both keys change together, and only when the
                // backend accepted the payload.
                prefs.edit()
                    .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                    .putBoolean(KEY_INITIAL_BACKFILL_DONE, true)
                    .apply()
                Result.success(SyncResult(dailyRecords.size, workouts.size))
            } else {
                val errorBody = response.errorBody()?.string() ?: "Unknown error"
                Result.failure(Exception("Sync failed (${response.code()}): $errorBody"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Health sync failed: ${e.message}", e))
        }
    }

    /**
     * Disconnect health data on the backend and clear the local sync state on success.
     */
    suspend fun disconnectFromBackend(): Result<Unit> {
        return try {
            val response = apiService.disconnectHealth()
            if (response.isSuccessful) {
                // Clearing the backfill flag makes the next sync a full 365-day backfill again.
                prefs.edit()
                    .remove(KEY_LAST_SYNC)
                    .remove(KEY_INITIAL_BACKFILL_DONE)
                    .apply()
                Result.success(Unit)
            } else {
                Result.failure(Exception("Disconnect failed (${response.code()})"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Disconnect failed: ${e.message}", e))
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    /** Builds the daily record for [date], or null when no metric is available for that day. */
    private suspend fun buildDailyRecord(date: LocalDate, formatter: DateTimeFormatter): Map<String, Any>? {
        // These are five sequential reads per day, so a 365-day backfill makes 1825 reads before
        // anything is posted.
        val rhr = healthConnectService.readRestingHeartRateForDay(date)
        val hrv = healthConnectService.readHRVForDay(date)
        val sleep = healthConnectService.readSleepHoursForDay(date)
        val weight = healthConnectService.readWeightForDay(date)
        val vo2max = healthConnectService.readVo2MaxForDay(date)

        // Days with no metric at all are left out, so the record count can be lower than the day
        // range, and the list may be empty.
        if (rhr == null && hrv == null && sleep == null && weight == null && vo2max == null) {
            return null
        }
        val record = mutableMapOf<String, Any>(
            "date" to formatter.format(date)
        )
        rhr?.let { record["resting_hr_bpm"] = it }
        hrv?.let { record["hrv_sdnn_ms"] = it }
        sleep?.let { record["sleep_hours"] = it }
        weight?.let { record["weight_kg"] = it }
        vo2max?.let { record["vo2max"] = it }
        return record
    }

    private fun buildWorkoutRecord(session: ExerciseSessionData): Map<String, Any> {
        val record = mutableMapOf<String, Any>(
            "type" to mapExerciseType(session.exerciseType),
            "start_time" to session.startTime.toString(),
            "end_time" to session.endTime.toString(),
            "duration_seconds" to Duration.between(session.startTime, session.endTime).seconds
        )
        session.distanceMeters?.let { record["distance_meters"] = it }
        session.caloriesBurned?.let { record["calories_kcal"] = it }
        session.averageHeartRate?.let { record["avg_heart_rate"] = it }
        session.maxHeartRate?.let { record["max_heart_rate"] = it }
        return record
    }

    /** Turns the maps, lists, numbers and strings built here into JSON for the request body. */
    private fun toJson(value: Any?): JsonElement = when (value) {
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
        is List<*> -> JsonArray(value.map { toJson(it) })
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value?.toString())
    }

    // ── Health Connect exercise type code mapping ────────────────────────────
    //
    // Maps Health Connect exercise type codes to the backend's workout types.
    private fun mapExerciseType(healthConnectType: Int): String = when (healthConnectType) {
        // Any code not listed here is sent as "other".
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> "elliptical"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "hiking"
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING, ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "rowing"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "running"
        ExerciseSessionRecord.EXERCISE_TYPE_SKIING -> "skiing"
        ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING, ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE -> "stair_climbing"
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING, ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "strength"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER, ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "swimming"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
        else -> "other"
    }
}
