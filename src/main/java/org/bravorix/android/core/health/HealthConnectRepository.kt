/*
 * Wraps HealthConnectService so callers get Result values instead of exceptions. Each suspend
 * operation first checks availability, then permissions, and only then calls the service. A failed
 * check returns a failure right away. Any Exception thrown, including one from those checks,
 * becomes a failure whose message names the operation and which keeps the original as its cause.
 * The plain getters forward straight to the service with no wrapping.
 */
package org.bravorix.android.core.health

import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Repository for Health Connect data operations.
 */
@Singleton
class HealthConnectRepository @Inject constructor(
    private val service: HealthConnectService,
) {
    fun isAvailable(): Boolean = service.isAvailable()

    fun isInstalled(): Boolean = service.isHealthConnectInstalled()

    suspend fun hasPermissions(): Boolean = service.hasPermissions()

    fun getPermissionStrings(): Set<String> = service.getPermissionsContract()

    /**
     * The early returns inside try leave the function directly, so the catch never rewraps the
     * availability or permission failures.
     */
    suspend fun fetchHealthData(): Result<HealthData> {
        return try {
            if (!service.isAvailable()) {
                return Result.failure(Exception("Health Connect not available"))
            }

            if (!service.hasPermissions()) {
                return Result.failure(Exception("Health Connect permission denied"))
            }

            Result.success(service.fetchAllData())
        } catch (e: Exception) {
            // If the service throws with message "timeout", the failure reads "Failed to fetch
            // health data: timeout". A null message shows as "null".
            Result.failure(Exception("Failed to fetch health data: ${e.message}", e))
        }
    }

    suspend fun getRecoveryScore(): Result<RecoveryScore> {
        return try {
            if (!service.isAvailable()) {
                return Result.failure(Exception("Health Connect not available"))
            }

            if (!service.hasPermissions()) {
                return Result.failure(Exception("Health Connect permission denied"))
            }

            Result.success(service.calculateRecoveryScore())
        } catch (e: Exception) {
            Result.failure(Exception("Failed to calculate recovery score: ${e.message}", e))
        }
    }

    /**
     * The optional distance, calories and title are passed through unchanged, nulls included.
     * Success carries only Unit, so callers learn just whether the write completed.
     */
    suspend fun writeWorkoutToHealthConnect(
        startTime: Instant,
        endTime: Instant,
        distanceMeters: Double? = null,
        calories: Double? = null,
        title: String? = null,
    ): Result<Unit> {
        return try {
            if (!service.isAvailable()) {
                return Result.failure(Exception("Health Connect not available"))
            }

            if (!service.hasPermissions()) {
                return Result.failure(Exception("Health Connect permission denied"))
            }

            service.writeWorkout(startTime, endTime, distanceMeters, calories, title)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(Exception("Failed to write workout: ${e.message}", e))
        }
    }
}
