/*
 * Fetches the data for a daily summary screen from the backend and turns the JSON replies into
 * result models. Most methods call ApiService, turn a non-successful response into ApiError.Http
 * and parse the body through a model's fromJson, all inside safeCall so exceptions come back as a
 * failed Result. streamAiComment bypasses ApiService with a raw OkHttp request, reads server-sent
 * events line by line and emits text deltas, metadata and a final comment as a Flow. When that
 * request fails, it falls back to getAiComment. Both AI comment requests send the device's local
 * date and time-zone id.
 */
package org.bravorix.android.features.today.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import org.bravorix.android.core.network.ApiConfig
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.network.AuthInterceptor
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull
import org.bravorix.android.features.athlete.data.GoalsProgress
import org.json.JSONException
import org.json.JSONObject
import kotlin.text.Charsets

@Singleton
class TodayRepository
    @Inject
    constructor(
        private val api: ApiService,
        private val okHttpClient: OkHttpClient,
        private val authInterceptor: AuthInterceptor,
    ) {
        // Asks for the comment for the device's current local day. The date and tz both come from
        // the default time zone, so the two values always agree with each other.
        suspend fun getAiComment(): Result<AiComment> =
            safeCall {
                val tz = TimeZone.getDefault().id
                // Formatting with the default zone gives the local calendar day: shortly before
                // midnight in a zone west of UTC this is still today, not the UTC date. Locale.US
                // keeps the digits ASCII.
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getDefault() }.format(Date())
                val resp = api.getTodayAiComment(date, tz)
                // A failed status becomes ApiError.Http carrying the status code and the error
                // body text, if there is one.
                if (!resp.isSuccessful) return Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
                val j = resp.body()!!
                Result.success(AiComment.fromJson(j))
            }

        // The flow is cold, so each collection makes a new request. Everything, including the
        // blocking execute and the reads, runs on Dispatchers.IO through flowOn. It is not wrapped
        // in safeCall, so an I/O error or other exception reaches the collector instead of
        // becoming a Result.
        fun streamAiComment(): Flow<AiCommentEvent> =
            flow {
                val tz = TimeZone.getDefault().id
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getDefault() }.format(Date())
                // The URL is built by hand, so the tz id is URL-encoded: America/New_York becomes
                // America%2FNew_York. The date needs no encoding because it holds only digits and
                // dashes.
                val url = "${ApiConfig.baseUrl}mobile/today/ai-comment?date=$date&tz=${URLEncoder.encode(tz, "UTF-8")}&stream=1"
                val req =
                    Request.Builder()
                        .url(url)
                        .get()
                        .build()
                // execute() blocks until the response headers arrive, which is why the flow is
                // moved to IO.
                val resp = okHttpClient.newCall(req).execute()
                // The response is closed first because its body is never read here. If the
                // fallback also fails, nothing is emitted and the flow completes empty.
                if (!resp.isSuccessful) {
                    resp.close()
                    // Fall back to the plain endpoint if streaming does not work
                    getAiComment().getOrNull()?.let { emit(AiCommentEvent.Done(it)) }
                    return@flow
                }
                val ct = resp.header("Content-Type") ?: ""
                // Matching with contains also accepts values with parameters, such as a charset
                // suffix after the media type.
                if (ct.contains("text/event-stream")) {
                    val src = resp.body?.byteStream() ?: return@flow
                    // When use finishes, closing the reader also closes the body stream and
                    // releases the connection.
                    BufferedReader(InputStreamReader(src, Charsets.UTF_8), 8192).use { br ->
                        while (true) {
                            // The loop ends only when the server closes the stream. No event type
                            // stops reading early, so a done event is followed by whatever lines
                            // remain.
                            val line = br.readLine() ?: break
                            // Only lines starting with "data: ", including the space, carry
                            // payloads. Event names, comments and blank separator lines are
                            // skipped, and each data line must hold a complete JSON object on its
                            // own.
                            if (!line.startsWith("data: ")) continue
                            val payload = line.removePrefix("data: ")
                            // Malformed events are skipped and reading goes on
                            try {
                                // Besides a payload that is not JSON, a sleep_hours or hrv that
                                // getDouble or getInt cannot convert also throws JSONException and
                                // drops just that event. An hrv of 45.7 is truncated to 45.
                                val evt = JSONObject(payload)
                                // Unknown or missing types match no branch and are ignored without
                                // emitting anything.
                                when (evt.optString("type")) {
                                    "text" -> {
                                        val delta = evt.optString("delta")
                                        // Empty deltas are dropped, so collectors only receive
                                        // text that extends the comment.
                                        if (delta.isNotEmpty()) emit(AiCommentEvent.TextDelta(delta))
                                    }
                                    "meta" ->
                                        emit(
                                            AiCommentEvent.Meta(
                                                sleepHours = if (evt.has("sleep_hours") && !evt.isNull("sleep_hours")) evt.getDouble("sleep_hours") else null,
                                                hrv = if (evt.has("hrv") && !evt.isNull("hrv")) evt.getInt("hrv") else null,
                                                sleepSource = evt.optText("sleep_source"),
                                                trainingAlert = evt.optText("training_alert"),
                                            ),
                                        )
                                    "done" ->
                                        emit(
                                            AiCommentEvent.Done(
                                                AiComment(
                                                    comment = evt.optString("comment"),
                                                    mood = evt.optText("mood"),
                                                    preview = evt.optText("preview"),
                                                    trainingAlert = evt.optText("training_alert"),
                                                    sleepHours = if (evt.has("sleep_hours") && !evt.isNull("sleep_hours")) evt.getDouble("sleep_hours") else null,
                                                    hrv = if (evt.has("hrv") && !evt.isNull("hrv")) evt.getInt("hrv") else null,
                                                    sleepSource = evt.optText("sleep_source"),
                                                ),
                                            ),
                                        )
                                }
                            } catch (_: JSONException) {
                            }
                        }
                    }
                } else {
                    // Non-SSE response: parsed as a plain AiComment
                    val body = resp.body?.string() ?: return@flow
                    // Uses the same field mapping as the done event. A body that is not valid JSON
                    // emits nothing, and the flow ends empty.
                    try {
                        val j = JSONObject(body)
                        emit(
                            AiCommentEvent.Done(
                                AiComment(
                                    comment = j.optString("comment"),
                                    mood = j.optText("mood"),
                                    preview = j.optText("preview"),
                                    trainingAlert = j.optText("training_alert"),
                                    sleepHours = if (j.has("sleep_hours") && !j.isNull("sleep_hours")) j.getDouble("sleep_hours") else null,
                                    hrv = if (j.has("hrv") && !j.isNull("hrv")) j.getInt("hrv") else null,
                                    sleepSource = j.optText("sleep_source"),
                                ),
                            ),
                        )
                    } catch (_: JSONException) {
                    }
                }
            }.flowOn(Dispatchers.IO)

        // getNutrition, getReadiness and getKeyMetrics follow the same shape: a status check, then
        // the model's own fromJson on the body.
        suspend fun getTodayWorkout(): Result<TodayWorkout> =
            safeCall {
                val resp = api.getTodayWorkout()
                if (!resp.isSuccessful) return Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
                Result.success(TodayWorkout.fromJson(resp.body()!!))
            }

        suspend fun getNutrition(): Result<NutritionTarget> =
            safeCall {
                val resp = api.getTodayNutrition()
                if (!resp.isSuccessful) return Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
                Result.success(NutritionTarget.fromJson(resp.body()!!))
            }

        suspend fun getReadiness(): Result<ReadinessData> =
            safeCall {
                val resp = api.getTodayReadiness()
                if (!resp.isSuccessful) return Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
                Result.success(ReadinessData.fromJson(resp.body()!!))
            }

        suspend fun getKeyMetrics(): Result<KeyMetrics> =
            safeCall {
                val resp = api.getTodayKeyMetrics()
                if (!resp.isSuccessful) return Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
                Result.success(KeyMetrics.fromJson(resp.body()!!))
            }

        suspend fun getUpcomingRides(): Result<List<NextRide>> =
            safeCall {
                val resp = api.getNextGroupRides(3)
                if (!resp.isSuccessful) return Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
                val arr = resp.body()!!.arrayOrNull("rides")
                // A missing rides array gives an empty list rather than a failure. Entries that
                // are not JSON objects are dropped, as is any null from NextRide.fromJson.
                Result.success(arr?.mapNotNull { (it as? JsonObject)?.let { obj -> NextRide.fromJson(obj) } } ?: emptyList())
            }

        // Builds the week figures from the athlete summary endpoint. Every missing field falls
        // back to zero, so a sparse summary still succeeds.
        suspend fun getWeekProgress(): Result<WeekProgress> =
            safeCall {
                val resp = api.getAthleteSummary()
                if (!resp.isSuccessful) return Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
                val j = resp.body()!!
                val last7 = j.objectOrNull("last7")
                val goals = j.objectOrNull("goals_progress")
                // trend_pct may arrive as a number or a numeric string, and the number is tried
                // first. "12.5" still gives 12.5, while an absent or non-numeric value gives 0.0.
                val trendPct = j.doubleOrNull("trend_pct") ?: j.stringOrNull("trend_pct")?.toDoubleOrNull() ?: 0.0
                // For distance and elevation the order is reversed: string first, then number.
                // Moving time and ride count are read only as integers. Without last7, all four
                // values are zero.
                Result.success(
                    WeekProgress(
                        distanceM = last7?.stringOrNull("distance_m")?.toDoubleOrNull() ?: last7?.doubleOrNull("distance_m") ?: 0.0,
                        elevationM = last7?.stringOrNull("elevation_m")?.toDoubleOrNull() ?: last7?.doubleOrNull("elevation_m") ?: 0.0,
                        movingTimeS = last7?.intOrNull("moving_time_s") ?: 0,
                        rideCount = last7?.intOrNull("ride_count") ?: 0,
                        trendPct = trendPct,
                        goals = goals?.let {
                            // Present only when goals_progress is an object. The double fields are
                            // read only through stringOrNull, so a target of "200" gives 200.0 and
                            // a missing one gives 0.0.
                            GoalsProgress(
                                distanceCurrent = it.stringOrNull("distance_current")?.toDoubleOrNull() ?: 0.0,
                                distanceTarget = it.stringOrNull("distance_target")?.toDoubleOrNull() ?: 0.0,
                                elevationCurrent = it.stringOrNull("elevation_current")?.toDoubleOrNull() ?: 0.0,
                                elevationTarget = it.stringOrNull("elevation_target")?.toDoubleOrNull() ?: 0.0,
                                timeCurrent = it.intOrNull("time_current") ?: 0,
                                timeTarget = it.intOrNull("time_target") ?: 0,
                            )
                        },
                    ),
                )
            }

        // Inline so that the early `return Result.failure(...)` inside each block returns from the
        // calling repository method. Any exception but a cancellation, including a null body hitting
        // `!!` or a parse error in `fromJson`, becomes ApiError.Network.
        private inline fun <T> safeCall(block: () -> Result<T>): Result<T> =
            try {
                block()
            } catch (e: Exception) {
                // Rethrown so that cancelling the calling coroutine still stops it instead of
                // showing up as a network failure.
                if (e is CancellationException) throw e
                Result.failure(ApiError.Network(e))
            }
    }

/** The text at [key]; absent, JSON null and empty read as no value (optString gives "null" for a JSON null). */
private fun JSONObject.optText(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
