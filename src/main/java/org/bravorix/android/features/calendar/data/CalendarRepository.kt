/*
 * Wraps the planned-workout REST calls for the calendar feature as Result values. Each method
 * calls ApiService once and turns a successful response body into model objects. A non-success
 * status becomes ApiError.Http with the status code and error body, and any thrown exception
 * becomes ApiError.Network. getWorkouts builds CalendarData from three arrays in one response, and
 * toggleComplete reuses updateWorkout with only the completed flag flipped. No state is kept
 * between calls besides the injected ApiService.
 */
package org.bravorix.android.features.calendar.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.buildJsonObject
import org.bravorix.android.features.calendar.data.model.CalendarActivity
import org.bravorix.android.features.calendar.data.model.CalendarNutritionPlan
import org.bravorix.android.features.calendar.data.model.PlannedWorkout

@Singleton
class CalendarRepository @Inject constructor(
    private val api: ApiService,
) {
    // --- Fetch ---

    suspend fun getWorkouts(month: String? = null): Result<CalendarData> = try {
        val resp = api.getWorkouts(month)
        if (resp.isSuccessful) {
            // A successful response with no body throws here, and the catch below reports that as
            // ApiError.Network.
            val body = resp.body()!!
            // A missing array gives an empty list, and elements that are not JSON objects are
            // skipped rather than failing the whole fetch.
            val workouts = body.arrayOrNull("workouts")
                ?.mapNotNull { (it as? JsonObject)?.let(PlannedWorkout::fromJson) }
                ?: emptyList()
            val activities = body.arrayOrNull("activities")
                ?.mapNotNull { (it as? JsonObject)?.let(CalendarActivity::fromJson) }
                ?: emptyList()
            val nutritionPlans = body.arrayOrNull("nutrition_plans")
                ?.mapNotNull { (it as? JsonObject)?.let(CalendarNutritionPlan::fromJson) }
                ?: emptyList()
            Result.success(CalendarData(workouts, activities, nutritionPlans))
        } else Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
    } catch (e: Exception) {
        // Any exception from the request or from parsing lands here, so callers see Network even
        // when the cause was bad response data.
        Result.failure(ApiError.Network(e))
    }

    // --- Create ---

    suspend fun createWorkout(
        date: String,
        title: String,
        description: String?,
        workoutType: String?,
        durationMinutes: Int?,
        distanceKm: Double?,
        targetZone: String?,
        notes: String?,
    ): Result<PlannedWorkout> = try {
        val body = buildJsonObject(
            "date" to date,
            "title" to title,
            "description" to (description ?: ""),
            "workout_type" to workoutType,
            "duration_minutes" to durationMinutes,
            "distance_km" to distanceKm,
            "target_zone" to targetZone,
            "notes" to (notes ?: ""),
        )
        val resp = api.createWorkout(body)
        if (resp.isSuccessful) Result.success(PlannedWorkout.fromJson(resp.body()!!))
        else Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    // --- Update / partial update ---

    suspend fun updateWorkout(id: Int, fields: Map<String, Any?>): Result<PlannedWorkout> = try {
        // Only the keys in fields are sent, so the request names just those fields;
        // toggleComplete, for example, passes only completed.
        val body = buildJsonObject(*fields.map { (k, v) -> k to v }.toTypedArray())
        val resp = api.updateWorkout(id, body)
        if (resp.isSuccessful) Result.success(PlannedWorkout.fromJson(resp.body()!!))
        else Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    // --- Delete ---

    suspend fun deleteWorkout(id: Int): Result<Unit> = try {
        val resp = api.deleteWorkout(id)
        // The delete response body is not read; success carries only Unit.
        if (resp.isSuccessful) Result.success(Unit)
        else Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    // --- Toggle completed ---

    suspend fun toggleComplete(workout: PlannedWorkout): Result<PlannedWorkout> =
        updateWorkout(workout.id, mapOf("completed" to !workout.completed))
}
