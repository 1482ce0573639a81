/*
 * Wraps the feed, activity, reaction, comment, analytics and post-upload calls of ApiService and
 * turns each response into a Kotlin Result, except for the analytics call. Each call runs inside
 * try/catch. A non-success status becomes ApiError.Http carrying the code and error body text, and
 * a thrown exception becomes ApiError.Network. List responses are decoded element by element
 * through FeedItem.fromJson or FeedComment.fromJson, and elements that are not JSON objects are
 * skipped. The only state is the injected ApiService, so calls share nothing and need no set
 * order.
 */
package org.bravorix.android.features.feed.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.buildJsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull
import org.bravorix.android.features.feed.data.model.FeedComment
import org.bravorix.android.features.feed.data.model.FeedItem
import org.json.JSONObject

/**
 * One instance per injection graph; it holds no mutable fields, so concurrent coroutine callers
 * don't affect each other.
 */
@Singleton
class FeedRepository @Inject constructor(
    private val api: ApiService
) {
    /**
     * Fetches one cursor page of the feed; pass the nextCursor of the previous FeedPage to
     * continue, or null for the first page.
     */
    suspend fun getFeed(cursor: String? = null, limit: Int = 15, clubId: Int? = null): Result<FeedPage> =
        try {
            val response = api.getFeed(cursor = cursor, limit = limit, clubId = clubId)
            if (response.isSuccessful) {
                val json = response.body()!!
                // The item list is read from "items", then from "activities" if "items" is absent,
                // and an empty list is used if neither key is present.
                val itemsArray = json.arrayOrNull("items")
                    ?: json.arrayOrNull("activities")
                    ?: emptyList()
                val items = itemsArray.mapNotNull { (it as? JsonObject)?.let(FeedItem::fromJson) }
                Result.success(
                    FeedPage(
                        items = items,
                        nextCursor = json.stringOrNull("next_cursor"),
                        hasMore = json.boolOrDefault("has_more")
                    )
                )
            } else {
                // The error body is read as a string once here, so the caller gets the server's
                // message text rather than the raw response.
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            // Any exception in the try, including one thrown by the !! on a null body, is reported
            // as a network error.
            Result.failure(ApiError.Network(e))
        }

    /**
     * Requests the items changed since the given marker and parses them exactly like getFeed, so
     * the same FeedPage shape comes back.
     */
    suspend fun getDelta(since: String, clubId: Int? = null): Result<FeedPage> =
        try {
            val response = api.getFeedDelta(since, clubId)
            if (response.isSuccessful) {
                val json = response.body()!!
                val itemsArray = json.arrayOrNull("items")
                    ?: json.arrayOrNull("activities")
                    ?: emptyList()
                val items = itemsArray.mapNotNull { (it as? JsonObject)?.let(FeedItem::fromJson) }
                Result.success(
                    FeedPage(
                        items = items,
                        nextCursor = json.stringOrNull("next_cursor"),
                        hasMore = json.boolOrDefault("has_more")
                    )
                )
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    /**
     * Loads a single activity by id.
     */
    suspend fun getActivity(activityId: Int): Result<FeedItem> =
        try {
            val response = api.getActivity(activityId)
            if (response.isSuccessful) {
                val json = response.body()!!
                // Accepts either a wrapped response {"activity": {...}} or the bare activity
                // object as the whole body.
                val activity = json.objectOrNull("activity") ?: json
                Result.success(FeedItem.fromJson(activity))
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    // ==================== MY ACTIVITIES (OWN) ====================

    suspend fun getMyActivities(page: Int = 1, perPage: Int = 20): Result<ActivitiesPage> =
        try {
            // Uses page-number paging, unlike the cursor-based getFeed.
            val response = api.getActivities(page, perPage)
            if (response.isSuccessful) {
                val json = response.body()!!
                val items = (json.arrayOrNull("activities") ?: emptyList())
                    .mapNotNull { (it as? JsonObject)?.let(FeedItem::fromJson) }
                // hasMore is guessed from page size: with perPage 20, a page of 20 items gives
                // true and a page of 13 gives false. A full last page therefore costs one extra
                // request that comes back empty. Skipped non-object elements lower the count.
                Result.success(ActivitiesPage(items = items, hasMore = items.size >= perPage))
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    // ==================== CLUB ACTIVITIES ====================

    suspend fun getClubActivities(page: Int = 1, perPage: Int = 20): Result<ActivitiesPage> =
        try {
            // The feed pages by cursor, so page N is reached through the next_cursor of each page
            // before it; past the last page it is empty.
            var cursor: String? = null
            // Page N costs N requests. For page 3, two requests walk the cursors and a third
            // fetches the page. For page 1 or below, repeat runs zero times and the first page is
            // fetched with a null cursor.
            repeat(page - 1) {
                val before = api.getFeed(cursor = cursor, limit = perPage)
                if (!before.isSuccessful) {
                    // repeat is inline, so this return leaves getClubActivities itself with the
                    // failure of the intermediate page.
                    return Result.failure(ApiError.Http(before.code(), before.errorBody()?.string()))
                }
                // A missing next_cursor means the requested page lies past the end, so an empty
                // page with hasMore false is returned early.
                cursor = before.body()!!.stringOrNull("next_cursor")
                    ?: return Result.success(ActivitiesPage(items = emptyList(), hasMore = false))
            }
            val response = api.getFeed(cursor = cursor, limit = perPage)
            if (response.isSuccessful) {
                val json = response.body()!!
                val itemsArray = json.arrayOrNull("items")
                    ?: json.arrayOrNull("activities")
                    ?: emptyList()
                val items = itemsArray.mapNotNull { (it as? JsonObject)?.let(FeedItem::fromJson) }
                Result.success(
                    ActivitiesPage(items = items, hasMore = json.boolOrDefault("has_more"))
                )
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    /**
     * Triggers a server-side sync and reports only success or failure; nothing from the response
     * body is used.
     */
    suspend fun syncActivities(): Result<Unit> =
        try {
            val response = api.syncActivities()
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    // ==================== REACTIONS ====================

    suspend fun toggleReaction(targetType: String, targetId: Int, emoji: String): Result<ReactionResult> =
        try {
            // target_type and target_id identify what is reacted to, and the emoji string is sent
            // as reaction_type.
            val body = buildJsonObject(
                "target_type" to targetType,
                "target_id" to targetId,
                "reaction_type" to emoji
            )
            val response = api.toggleReaction(body)
            // The response carries the new totals and flags, so callers can update the display
            // from the server state after the toggle.
            if (response.isSuccessful) {
                val json = response.body()!!
                Result.success(
                    ReactionResult(
                        clubupCount = json.intOrNull("clubup_count") ?: 0,
                        assCount = json.intOrNull("ass_count") ?: 0,
                        hasClubup = json.boolOrDefault("has_clubup"),
                        hasAss = json.boolOrDefault("has_ass")
                    )
                )
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    // ==================== COMMENTS ====================

    suspend fun getComments(targetType: String, targetId: Int): Result<List<FeedComment>> =
        try {
            val response = api.getComments(targetType, targetId)
            if (response.isSuccessful) {
                // A missing "comments" key yields an empty list rather than a failure.
                val comments = (response.body()!!.arrayOrNull("comments") ?: emptyList())
                    .mapNotNull { (it as? JsonObject)?.let(FeedComment::fromJson) }
                Result.success(comments)
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    suspend fun createComment(targetType: String, targetId: Int, content: String): Result<FeedComment> =
        try {
            val body = buildJsonObject(
                "target_type" to targetType,
                "target_id" to targetId,
                "content" to content
            )
            val response = api.createComment(body)
            if (response.isSuccessful) {
                val json = response.body()!!
                // The whole response body is parsed as the created comment, with no wrapper key.
                Result.success(FeedComment.fromJson(json))
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    /**
     * Succeeds on any 2xx status and ignores the response body.
     */
    suspend fun deleteComment(commentId: Int): Result<Unit> =
        try {
            val response = api.deleteComment(commentId)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    // ==================== ANALYTICS ====================

    suspend fun getActivityAnalytics(activityId: Int): Pair<Bitmap?, Bitmap?> {
        // This method has no Result. Every failure path gives (null, null), so callers can't tell
        // an HTTP error, a network error, bad data and has_data false apart.
        return try {
            val response = api.getActivityAnalytics(activityId)
            if (response.isSuccessful) {
                // The body is read as raw text and parsed with org.json. A null body becomes "{}",
                // which has no has_data flag and so yields (null, null).
                val jsonStr = response.body()?.string() ?: "{}"
                val json = JSONObject(jsonStr)
                val hasData = json.optBoolean("has_data", false)
                if (hasData) {
                    val charts = json.optJSONObject("charts")
                    // optString gives "" for a missing key, and takeIf turns that into null, so an
                    // absent chart is null rather than a decode of empty bytes.
                    val pzBase64 = charts?.optString("power_zones")?.takeIf { it.isNotEmpty() }
                    val pzBitmap = pzBase64?.let {
                        val bytes = Base64.decode(it, Base64.DEFAULT)
                        // BitmapFactory returns null for bytes it can't decode, so one chart can
                        // be null while the other is present.
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                    // Each chart is decoded separately, so one missing key doesn't stop the other
                    // from decoding. A Base64 decode exception still falls to the catch and clears
                    // both charts.
                    val hzBase64 = charts?.optString("hr_zones")?.takeIf { it.isNotEmpty() }
                    val hzBitmap = hzBase64?.let {
                        val bytes = Base64.decode(it, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                    // First is the power-zones chart and second is the heart-rate-zones chart.
                    Pair(pzBitmap, hzBitmap)
                } else {
                    Pair(null, null)
                }
            } else {
                Pair(null, null)
            }
        } catch (_: Exception) {
            Pair(null, null)
        }
    }

    // ==================== TEXT POSTS ====================

    suspend fun createTextPost(body: JsonObject): Result<Unit> =
        try {
            // The caller's body is sent unchanged through api.createComment, so it must already
            // contain whatever fields that endpoint expects. The response body is ignored.
            val response = api.createComment(body)
            if (response.isSuccessful) Result.success(Unit)
            else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    // ==================== PHOTO POSTS ====================

    suspend fun createPhotoPost(
        imageData: ByteArray,
        textContent: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        locationName: String? = null,
        clubIds: List<Int> = emptyList()
    ): Result<Unit> =
        try {
            // The bytes are always labelled photo.jpg with type image/jpeg, whatever their actual
            // format.
            val imagePart = MultipartBody.Part.createFormData(
                "image",
                "photo.jpg",
                imageData.toRequestBody("image/jpeg".toMediaType())
            )
            // Optional fields left null are passed as null parts. Coordinates are sent as their
            // Kotlin toString text, for example 51.5 becomes "51.5".
            val response = api.createPhotoPost(
                image = imagePart,
                textContent = textContent?.toRequestBody("text/plain".toMediaType()),
                latitude = latitude?.let { it.toString().toRequestBody("text/plain".toMediaType()) },
                longitude = longitude?.let { it.toString().toRequestBody("text/plain".toMediaType()) },
                locationName = locationName?.toRequestBody("text/plain".toMediaType()),
                clubIds = if (clubIds.isNotEmpty()) clubIds.joinToString(",").toRequestBody("text/plain".toMediaType()) else null
            )
            if (response.isSuccessful) Result.success(Unit)
            else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    // ==================== VOICE NOTE ====================

    suspend fun uploadVoiceNote(
        audioFile: File,
        durationSeconds: Int = 15,
        latitude: Double? = null,
        longitude: Double? = null,
        locationName: String? = null,
        clubIds: List<Int> = emptyList()
    ): Result<Unit> =
        try {
            // The file is streamed from disk by asRequestBody rather than read into memory, so it
            // must still exist when the request is written. It is always labelled audio/m4a.
            val audioPart = MultipartBody.Part.createFormData(
                "audio",
                audioFile.name,
                audioFile.asRequestBody("audio/m4a".toMediaType())
            )
            val response = api.uploadVoiceNote(
                audio = audioPart,
                duration = durationSeconds.toString().toRequestBody("text/plain".toMediaType()),
                latitude = latitude?.let { it.toString().toRequestBody("text/plain".toMediaType()) },
                longitude = longitude?.let { it.toString().toRequestBody("text/plain".toMediaType()) },
                locationName = locationName?.toRequestBody("text/plain".toMediaType()),
                clubIds = if (clubIds.isNotEmpty()) clubIds.joinToString(",").toRequestBody("text/plain".toMediaType()) else null
            )
            if (response.isSuccessful) Result.success(Unit)
            else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    // ==================== VIDEO POST ====================

    suspend fun getVideoUploadUrl(contentType: String = "video/mp4"): Result<Pair<String, String>> {
        // Returns the pair (upload_url, video_url). The video bytes are not sent here;
        // createVideoPost later refers to the video by URL.
        return try {
            val body = buildJsonObject("content_type" to contentType)
            val response = api.getVideoUploadUrl(body)
            if (response.isSuccessful) {
                val json = response.body()!!
                Result.success(
                    Pair(
                        json.stringOrNull("upload_url")
                            ?: return Result.failure(ApiError.Decoding(IllegalStateException("Missing upload_url"))),
                        json.stringOrNull("video_url")
                            ?: return Result.failure(ApiError.Decoding(IllegalStateException("Missing video_url")))
                    )
                )
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }
    }

    /**
     * Sends JSON that points to an already-hosted video instead of a multipart upload.
     */
    suspend fun createVideoPost(
        videoUrl: String,
        thumbnailUrl: String?,
        durationS: Int,
        textContent: String?,
        latitude: Double? = null,
        longitude: Double? = null,
        locationName: String? = null,
        clubIds: List<Int> = emptyList()
    ): Result<Unit> =
        try {
            val body = buildJsonObject(
                "video_url" to videoUrl,
                "video_thumbnail_url" to (thumbnailUrl ?: ""),
                "duration_s" to durationS,
                "text_content" to (textContent ?: ""),
                "latitude" to latitude,
                "longitude" to longitude,
                "location_name" to locationName,
                "club_ids" to clubIds.joinToString(",")
            )
            val response = api.createVideoPost(body)
            if (response.isSuccessful) Result.success(Unit)
            else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    /**
     * Deletes a post by id; success means any 2xx status, and the body is ignored.
     */
    suspend fun deleteFeedPost(postId: Int): Result<Unit> =
        try {
            val response = api.deleteFeedPost(postId)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }

    suspend fun updateFeedPostClubs(postId: Int, clubIds: List<Int>): Result<List<Int>> =
        try {
            // Fully qualified because the imported buildJsonObject is the pair-based helper. This
            // kotlinx builder produces club_ids as a real JSON array of numbers, for example [3,
            // 7], not a joined string.
            val body = kotlinx.serialization.json.buildJsonObject {
                put("club_ids", JsonArray(clubIds.map { JsonPrimitive(it) }))
            }
            val response = api.updateFeedPostClubs(postId, body)
            if (response.isSuccessful) {
                // On success the list the caller sent is echoed back; the server's response body
                // is not read.
                Result.success(clubIds)
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }
}
