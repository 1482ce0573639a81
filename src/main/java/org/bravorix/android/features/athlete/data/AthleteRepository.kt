/*
 * Wraps the athlete endpoints of ApiService (profile, weekly summaries, FTP history) and turns
 * each response into a Kotlin Result. Every public method follows one pattern: a successful status
 * parses the body, any other status becomes ApiError.Http with the code and error body text, and
 * any thrown exception becomes ApiError.Network. Both summary methods read the same last7/prev7
 * layout into MemberSummary, with missing or unparseable fields defaulting to zero or an empty
 * string. Profile updates pass through toElement to turn plain Kotlin maps and lists into a JSON
 * body.
 */
package org.bravorix.android.features.athlete.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.buildJsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * Keeps no state of its own beyond the injected api, so the one shared instance can serve every
 * caller.
 */
@Singleton
class AthleteRepository @Inject constructor(
    private val api: ApiService
) {
    suspend fun getAthleteProfile(): Result<AthleteProfile> = try {
        val response = api.getAthleteProfile()
        // A successful response with a null body throws here, and the catch reports it as
        // ApiError.Network rather than Http.
        if (response.isSuccessful) Result.success(AthleteProfile.fromJson(response.body()!!))
        else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
    } catch (e: Exception) { Result.failure(ApiError.Network(e)) }

    /**
     * The returned profile is parsed from the server's response, not echoed from the argument.
     */
    suspend fun updateAthleteProfile(profile: AthleteProfile): Result<AthleteProfile> = try {
        // Each map entry becomes one top-level field of the request body; lists and maps stay JSON
        // arrays and objects.
        val body = JsonObject(profile.toJsonMap().mapValues { toElement(it.value) })
        val response = api.updateAthleteProfile(body)
        if (response.isSuccessful) Result.success(AthleteProfile.fromJson(response.body()!!))
        else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
    } catch (e: Exception) { Result.failure(ApiError.Network(e)) }

    /**
     * Lists and maps recurse, and map keys become strings through toString. Any other value is
     * wrapped in a one-entry object under "v" by buildJsonObject and read back out, so scalars
     * reuse that helper's conversion. For example, mapOf("zones" to listOf(1, 2)) becomes
     * {"zones":[1,2]}.
     */
    private fun toElement(v: Any?): JsonElement = when (v) {
        is List<*> -> JsonArray(v.map(::toElement))
        is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toElement(x) })
        else -> buildJsonObject("v" to v).getValue("v")
    }

    suspend fun getMemberSummary(userId: Int): Result<MemberSummary> = try {
        val response = api.getMemberSummary(userId)
        if (response.isSuccessful) {
            val json = response.body()!!
            // If last7 or prev7 is missing or is not an object, every field read from it falls
            // back to its default.
            val last7 = json["last7"] as? JsonObject
            val prev7 = json["prev7"] as? JsonObject
            // Entries in recent_activities that are not JSON objects are dropped. An absent array
            // gives an empty list.
            val activities = json.arrayOrNull("recent_activities")
                ?.mapNotNull { (it as? JsonObject)?.let { obj -> RecentActivity.fromJson(obj) } } ?: emptyList()
            Result.success(MemberSummary(
                last7DistanceM = last7?.stringOrNull("distance_m")?.toDoubleOrNull() ?: 0.0,
                last7ElevationM = last7?.stringOrNull("elevation_m")?.toDoubleOrNull() ?: 0.0,
                last7MovingTimeS = last7?.intOrNull("moving_time_s") ?: 0,
                last7RideCount = last7?.intOrNull("ride_count") ?: 0,
                prev7DistanceM = prev7?.stringOrNull("distance_m")?.toDoubleOrNull() ?: 0.0,
                trendPct = json.stringOrNull("trend_pct")?.toDoubleOrNull() ?: 0.0,
                status = json.stringOrNull("status") ?: "",
                goalsProgress = null,
                recentActivities = activities,
            ))
        } else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
    } catch (e: Exception) { Result.failure(ApiError.Network(e)) }

    suspend fun getFtpHistory(): Result<List<FtpEntry>> = try {
        val response = api.getFtpHistory()
        if (response.isSuccessful) {
            // The body is iterated as a JSON array, and elements that are not objects are skipped.
            val entries = response.body()!!.mapNotNull {
                (it as? JsonObject)?.let { obj -> FtpEntry.fromJson(obj) }
            }
            Result.success(entries)
        } else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
    } catch (e: Exception) { Result.failure(ApiError.Network(e)) }

    suspend fun addFtpEntry(date: String, ftp: Int): Result<Unit> = try {
        // The date string is sent exactly as given, with no format check on this side.
        val body = buildJsonObject("date" to date, "ftp" to ftp)
        val response = api.addFtpEntry(body)
        if (response.isSuccessful) Result.success(Unit)
        else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
    } catch (e: Exception) { Result.failure(ApiError.Network(e)) }

    /**
     * An entry is identified by its date alone.
     */
    suspend fun deleteFtpEntry(date: String): Result<Unit> = try {
        val response = api.deleteFtpEntry(date)
        if (response.isSuccessful) Result.success(Unit)
        else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
    } catch (e: Exception) { Result.failure(ApiError.Network(e)) }

    /**
     * Parses the same shape as getMemberSummary, but from the athlete summary endpoint, and it
     * also fills goalsProgress.
     */
    suspend fun getSummary(): Result<MemberSummary> = try {
        val response = api.getAthleteSummary()
        if (response.isSuccessful) {
            val json = response.body()!!
            val last7 = json["last7"] as? JsonObject
            val prev7 = json["prev7"] as? JsonObject
            val gp = json["goals_progress"] as? JsonObject
            val activities = json.arrayOrNull("recent_activities")
                ?.mapNotNull { (it as? JsonObject)?.let { obj -> RecentActivity.fromJson(obj) } } ?: emptyList()
            Result.success(MemberSummary(
                last7DistanceM = last7?.stringOrNull("distance_m")?.toDoubleOrNull() ?: 0.0,
                last7ElevationM = last7?.stringOrNull("elevation_m")?.toDoubleOrNull() ?: 0.0,
                last7MovingTimeS = last7?.intOrNull("moving_time_s") ?: 0,
                last7RideCount = last7?.intOrNull("ride_count") ?: 0,
                prev7DistanceM = prev7?.stringOrNull("distance_m")?.toDoubleOrNull() ?: 0.0,
                trendPct = json.stringOrNull("trend_pct")?.toDoubleOrNull() ?: 0.0,
                status = json.stringOrNull("status") ?: "",
                goalsProgress = gp?.let {
                    // Built only when goals_progress is an object, with each missing or
                    // unparseable field set to 0.
                    GoalsProgress(
                        distanceCurrent = it.stringOrNull("distance_current")?.toDoubleOrNull() ?: 0.0,
                        distanceTarget = it.stringOrNull("distance_target")?.toDoubleOrNull() ?: 0.0,
                        elevationCurrent = it.stringOrNull("elevation_current")?.toDoubleOrNull() ?: 0.0,
                        elevationTarget = it.stringOrNull("elevation_target")?.toDoubleOrNull() ?: 0.0,
                        timeCurrent = it.intOrNull("time_current") ?: 0,
                        timeTarget = it.intOrNull("time_target") ?: 0,
                    )
                },
                recentActivities = activities,
            ))
        } else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
    } catch (e: Exception) { Result.failure(ApiError.Network(e)) }
}
