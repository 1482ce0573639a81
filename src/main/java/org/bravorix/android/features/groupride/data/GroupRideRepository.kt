/*
 * Gives callers typed group-ride operations over ApiService: listing and paging rides, lifecycle
 * actions, RSVPs, invites, members, feed, story, slideshow, routes, photos and time changes. Most
 * methods follow the same path. They build a kotlinx JsonObject or a multipart part, call the
 * matching api endpoint, and on a 2xx response parse the body with a model's fromJson. Any other
 * status is reported with its status code. Ride-returning calls mostly read the ride from a
 * "group_ride" envelope, but the route endpoints parse the whole body as the ride. The shared
 * failure helper maps caught exceptions. The class holds no state beyond the injected api, so
 * calls need no particular order.
 */
package org.bravorix.android.features.groupride.data

import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull
import org.bravorix.android.features.feed.data.model.RideStoryDetail
import org.bravorix.android.features.groupride.data.model.GroupRide
import org.bravorix.android.features.groupride.data.model.GroupRideFeedPage
import org.bravorix.android.features.groupride.data.model.GroupRideFeedPost
import org.bravorix.android.features.groupride.data.model.GroupRidePage
import org.bravorix.android.features.groupride.data.model.RideSlideshow

/**
 * Wraps ApiService for group rides. Every method turns a non-2xx status or any thrown Exception
 * into a failure value, so no Exception reaches the caller. A call that could not reach the server
 * fails with ApiError.Network.
 */
@Singleton
class GroupRideRepository @Inject constructor(
    private val api: ApiService,
) {

    /**
     * An IOException is wrapped as ApiError.Network, and any other exception is passed through
     * unchanged. For example, the NullPointerException from a `!!` on an empty 2xx body reaches
     * the caller as itself, not as a network error. Non-2xx statuses never come here, because they
     * are turned into plain Exceptions without being thrown.
     */
    private fun <T> failure(e: Exception): Result<T> =
        Result.failure(if (e is IOException) ApiError.Network(e) else e)

    /**
     * Fetches one page of rides for the given scope. Passing null for cursor asks for the first
     * page, and clubId narrows the list when it is set. To page, feed the returned nextCursor back
     * in while hasMore is true.
     */
    suspend fun getGroupRides(
        scope: String,
        cursor: String? = null,
        clubId: Int? = null,
    ): Result<GroupRidePage> {
        return try {
            val response = api.getGroupRides(scope = scope, cursor = cursor, clubId = clubId)
            if (response.isSuccessful) {
                // The `!!` turns a 2xx response with no body into a NullPointerException, which
                // the catch below returns as a failure.
                val body = response.body()!!
                val rides = body.arrayOrNull("rides")?.mapNotNull {
                    // Array elements that are not JSON objects are skipped. An exception thrown by
                    // GroupRide.fromJson still aborts the whole page through the catch.
                    GroupRide.fromJson(it as? JsonObject ?: return@mapNotNull null)
                } ?: emptyList()
                Result.success(
                    GroupRidePage(
                        rides = rides,
                        nextCursor = body.stringOrNull("next_cursor"),
                        hasMore = body.boolOrDefault("has_more"),
                    ),
                )
            } else {
                // The status code is carried only inside the message text, e.g. "Failed to load
                // rides: 500". Callers cannot read it as a separate field.
                Result.failure(Exception("Failed to load rides: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    /**
     * Loads a single ride from the "group_ride" envelope of the detail endpoint.
     */
    suspend fun getGroupRide(rideId: Int): Result<GroupRide> {
        return try {
            val response = api.getGroupRide(rideId)
            if (response.isSuccessful) {
                val body = response.body()!!
                val rideJson = body.objectOrNull("group_ride")
                    ?: return Result.failure(Exception("Invalid response"))
                Result.success(GroupRide.fromJson(rideJson))
            } else {
                Result.failure(Exception("Ride not found: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    /**
     * Creates a ride and returns the server's version of it, parsed from the "group_ride"
     * envelope.
     */
    suspend fun createGroupRide(
        title: String,
        description: String?,
        startTime: String,
        endTime: String?,
        locationName: String?,
        locationLat: Double?,
        locationLng: Double?,
        rideType: String,
        groupPace: String,
        clubId: Int? = null,
        endLocationName: String? = null,
        endLocationLat: Double? = null,
        endLocationLng: Double? = null,
    ): Result<GroupRide> {
        return try {
            // Title, start time, ride type and pace are always sent. Each optional value is added
            // only when it is non-null, so an unset field is absent from the JSON rather than sent
            // as JSON null. The location parameters map to the "start_location_*" keys.
            val requestBody = buildJsonObject {
                put("title", title)
                put("start_time", startTime)
                put("ride_type", rideType)
                put("group_pace", groupPace)
                description?.let { put("description", it) }
                endTime?.let { put("end_time", it) }
                locationName?.let { put("start_location_name", it) }
                locationLat?.let { put("start_location_lat", it) }
                locationLng?.let { put("start_location_lng", it) }
                clubId?.let { put("club_id", it) }
                endLocationName?.let { put("end_location_name", it) }
                endLocationLat?.let { put("end_location_lat", it) }
                endLocationLng?.let { put("end_location_lng", it) }
            }

            val response = api.createGroupRide(requestBody)
            if (response.isSuccessful) {
                val body = response.body()!!
                val rideJson = body.objectOrNull("group_ride")
                    ?: return Result.failure(Exception("Invalid response"))
                Result.success(GroupRide.fromJson(rideJson))
            } else {
                Result.failure(Exception("Failed to create ride: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    /**
     * A plain RSVP that reports any non-2xx status, a 409 included, as a generic failure. Use
     * rsvpGroupRideResult when schedule conflicts must be told apart.
     */
    suspend fun rsvpGroupRide(rideId: Int, status: String): Result<GroupRide> {
        return try {
            val requestBody = buildJsonObject {
                put("status", status)
            }

            val response = api.rsvpGroupRide(rideId, requestBody)
            if (response.isSuccessful) {
                val body = response.body()!!
                val rideJson = body.objectOrNull("group_ride")
                    ?: return Result.failure(Exception("Invalid response"))
                Result.success(GroupRide.fromJson(rideJson))
            } else {
                Result.failure(Exception("RSVP failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    /**
     * Sends an RSVP and reports the outcome as an RsvpResult instead of a Result. A 409 is decoded
     * into an organizer or participant conflict that carries the clashing ride's title and times.
     * Exceptions become RsvpResult.Error messages rather than ApiError values.
     */
    suspend fun rsvpGroupRideResult(
        rideId: Int,
        status: String,
        force: Boolean = false,
    ): RsvpResult {
        return try {
            val requestBody = buildJsonObject {
                put("status", status)
                // The "force" key is sent only when force is true. A call with force = false
                // produces the same body as rsvpGroupRide.
                if (force) put("force", true)
            }

            val response = api.rsvpGroupRide(rideId, requestBody)
            if (response.isSuccessful) {
                // Unlike the other methods, body is read without `!!`, so a missing body yields
                // Error("Invalid response") instead of an exception.
                val body = response.body()
                val rideJson = body?.objectOrNull("group_ride")
                if (rideJson != null) {
                    RsvpResult.Success(GroupRide.fromJson(rideJson))
                } else {
                    RsvpResult.Error("Invalid response")
                }
            } else if (response.code() == 409) {
                val errorBody = response.errorBody()?.string()
                if (errorBody != null) {
                    // Malformed JSON, or a top-level value that is not an object, throws here. The
                    // outer catch then turns that into an Error carrying the parser's message.
                    val json = Json.parseToJsonElement(errorBody).jsonObject
                    // A missing "error" key becomes "unknown", which falls to the "Schedule
                    // conflict" branch. Only the two exact conflict strings produce typed results.
                    val type = json["error"]?.jsonPrimitive?.content ?: "unknown"
                    val conflictRide = json["conflicting_ride"]?.jsonObject
                    // A missing title or conflicting_ride falls back to "Unknown ride" and a
                    // missing start time to "". The end time stays nullable. For example,
                    // {"error":"participant_conflict","conflicting_ride":{"title":"Hill
                    // Loop","start_time":"S"}} gives ParticipantConflict("Hill Loop", "S", null).
                    val name = conflictRide?.get("title")?.jsonPrimitive?.content ?: "Unknown ride"
                    val start = conflictRide?.get("start_time")?.jsonPrimitive?.content ?: ""
                    val end = conflictRide?.get("end_time")?.jsonPrimitive?.content
                    when (type) {
                        "organizer_conflict" -> RsvpResult.OrganizerConflict(name, start, end)
                        "participant_conflict" -> RsvpResult.ParticipantConflict(name, start, end)
                        else -> RsvpResult.Error("Schedule conflict")
                    }
                } else {
                    RsvpResult.Error("Conflict")
                }
            } else {
                RsvpResult.Error("RSVP failed: ${response.code()}")
            }
        } catch (e: Exception) {
            // IOExceptions get a "Network error: " prefix before their message. For any other
            // exception the raw message is used, or "Unknown error" if it has none.
            RsvpResult.Error(if (e is IOException) "Network error: ${e.message}" else e.message ?: "Unknown error")
        }
    }

    /**
     * Cancels the ride and returns the updated ride from the "group_ride" envelope. The error
     * message names the failed action and its status code.
     */
    suspend fun cancelGroupRide(rideId: Int): Result<GroupRide> {
        return try {
            val response = api.cancelGroupRide(rideId)
            if (response.isSuccessful) {
                val body = response.body()!!
                val rideJson = body.objectOrNull("group_ride")
                    ?: return Result.failure(Exception("Invalid response"))
                Result.success(GroupRide.fromJson(rideJson))
            } else {
                Result.failure(Exception("Cancel failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    /**
     * Starts the ride and returns its updated state. The parsing and error handling match
     * cancelGroupRide.
     */
    suspend fun startGroupRide(rideId: Int): Result<GroupRide> {
        return try {
            val response = api.startGroupRide(rideId)
            if (response.isSuccessful) {
                val body = response.body()!!
                val rideJson = body.objectOrNull("group_ride")
                    ?: return Result.failure(Exception("Invalid response"))
                Result.success(GroupRide.fromJson(rideJson))
            } else {
                Result.failure(Exception("Start failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    /**
     * Ends the ride and returns its updated state. The parsing and error handling match
     * cancelGroupRide.
     */
    suspend fun endGroupRide(rideId: Int): Result<GroupRide> {
        return try {
            val response = api.endGroupRide(rideId)
            if (response.isSuccessful) {
                val body = response.body()!!
                val rideJson = body.objectOrNull("group_ride")
                    ?: return Result.failure(Exception("Invalid response"))
                Result.success(GroupRide.fromJson(rideJson))
            } else {
                Result.failure(Exception("End failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    /**
     * Restores the ride and returns its updated state. The parsing and error handling match
     * cancelGroupRide.
     */
    suspend fun restoreGroupRide(rideId: Int): Result<GroupRide> {
        return try {
            val response = api.restoreGroupRide(rideId)
            if (response.isSuccessful) {
                val body = response.body()!!
                val rideJson = body.objectOrNull("group_ride")
                    ?: return Result.failure(Exception("Invalid response"))
                Result.success(GroupRide.fromJson(rideJson))
            } else {
                Result.failure(Exception("Restore failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    /**
     * Sends the ids as a "user_ids" JSON array in list order. An empty list sends an empty array
     * rather than skipping the call.
     */
    suspend fun inviteMembers(rideId: Int, userIds: List<Int>): Result<GroupRide> {
        return try {
            val requestBody = buildJsonObject {
                putJsonArray("user_ids") {
                    userIds.forEach { add(JsonPrimitive(it)) }
                }
            }

            val response = api.inviteToGroupRide(rideId, requestBody)
            if (response.isSuccessful) {
                val body = response.body()!!
                val rideJson = body.objectOrNull("group_ride")
                    ?: return Result.failure(Exception("Invalid response"))
                Result.success(GroupRide.fromJson(rideJson))
            } else {
                Result.failure(Exception("Invite failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    /**
     * Holds the addresses the server listed under "sent" and "failed". A response missing either
     * array gives an empty list for it.
     */
    data class EmailInviteResult(
        val sent: List<String>,
        val failed: List<String>,
    )

    /**
     * A 2xx result counts as success even when some or all addresses appear in failed, so callers
     * must check that list.
     */
    suspend fun inviteByEmail(rideId: Int, emails: List<String>): Result<EmailInviteResult> {
        return try {
            val requestBody = buildJsonObject {
                putJsonArray("emails") {
                    emails.forEach { add(JsonPrimitive(it)) }
                }
            }

            val response = api.inviteEmailGroupRide(rideId, requestBody)
            if (response.isSuccessful) {
                val body = response.body()!!
                // Only primitive entries are kept, and each is taken as its string content. Nested
                // objects or arrays in these lists are dropped.
                val sent = body.arrayOrNull("sent")?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
                val failed = body.arrayOrNull("failed")?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
                Result.success(EmailInviteResult(sent, failed))
            } else {
                // errorBody().string() consumes the body, so it is read once here. If the body is
                // absent, is not JSON, or has no "error" key, the inner catch or null falls back
                // to the status-code message.
                val errorBody = response.errorBody()?.string()
                val errorMsg = try {
                    errorBody?.let { Json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.content }
                } catch (_: Exception) { null }
                Result.failure(Exception(errorMsg ?: "Email invite failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    // Members
    data class ClubMember(
        val id: Int,
        val displayName: String,
        val profilePicture: String?,
        val initials: String,
    )

    /**
     * Builds the invitable member list from the messenger members endpoint.
     */
    suspend fun getClubMembers(): Result<List<ClubMember>> {
        return try {
            val response = api.getMessengerMembers()
            if (response.isSuccessful) {
                val body = response.body()!!
                val members = body.arrayOrNull("members")?.mapNotNull { member ->
                    val obj = member as? JsonObject ?: return@mapNotNull null
                    // Members without an integer "id" are dropped, since ClubMember.id is
                    // non-null.
                    val id = obj.intOrNull("id") ?: return@mapNotNull null
                    val firstName = obj.stringOrNull("first_name")
                    val lastName = obj.stringOrNull("last_name")
                    val username = obj.stringOrNull("username") ?: "User"
                    // First and last names are joined with a space, using whichever are present.
                    // If neither is present, the username is used, and a missing username becomes
                    // "User". For example, first "ana" with no last name gives "ana".
                    val name = listOfNotNull(firstName, lastName).joinToString(" ").ifEmpty { username }
                    // The picture is taken from the first of profile_picture,
                    // strava_profile_picture and google_picture that is present. It is null if
                    // none are.
                    val profilePic = obj.stringOrNull("profile_picture")
                        ?: obj.stringOrNull("strava_profile_picture")
                        ?: obj.stringOrNull("google_picture")
                    // The initial is the first character of the first name, else of the username,
                    // upper-cased. For example, "ana" gives "A" and username "bob" with no first
                    // name gives "B".
                    val initials = (firstName?.firstOrNull() ?: username.firstOrNull() ?: '?').uppercaseChar().toString()
                    ClubMember(
                        id = id,
                        displayName = name,
                        profilePicture = profilePic,
                        initials = initials,
                    )
                } ?: emptyList()
                Result.success(members)
            } else {
                Result.failure(Exception("Load members failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    // Feed
    suspend fun getFeed(rideId: Int, cursor: String? = null): Result<GroupRideFeedPage> {
        // Pages the ride's feed the same way getGroupRides pages rides: pass nextCursor back while
        // hasMore is true. Non-object posts are skipped.
        return try {
            val response = api.getGroupRideFeed(rideId, cursor = cursor)
            if (response.isSuccessful) {
                val body = response.body()!!
                val posts = body.arrayOrNull("posts")?.mapNotNull {
                    GroupRideFeedPost.fromJson(it as? JsonObject ?: return@mapNotNull null)
                } ?: emptyList()
                Result.success(
                    GroupRideFeedPage(
                        posts = posts,
                        nextCursor = body.stringOrNull("next_cursor"),
                        hasMore = body.boolOrDefault("has_more"),
                    ),
                )
            } else {
                Result.failure(Exception("Failed to load feed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    suspend fun postFeedMessage(rideId: Int, content: String): Result<Unit> {
        return try {
            val requestBody = buildJsonObject {
                put("content", content)
            }
            // The response body is ignored on success. The new post is only seen by reloading the
            // feed with getFeed.
            val response = api.postGroupRideFeed(rideId, requestBody)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Post failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    // Story
    suspend fun getRideStory(rideId: Int): Result<RideStoryDetail> {
        // Reads the "story" envelope and parses it with the feed module's RideStoryDetail model.
        return try {
            val response = api.getRideStory(rideId)
            if (response.isSuccessful) {
                val body = response.body()!!
                val storyJson = body.objectOrNull("story")
                    ?: return Result.failure(Exception("Invalid story response"))
                Result.success(RideStoryDetail.fromJson(storyJson))
            } else {
                Result.failure(Exception("Story not found: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    // Slideshow
    suspend fun getSlideshow(rideId: Int): Result<RideSlideshow> {
        // Reads the "slideshow" envelope. A 2xx response without it is reported as "Invalid
        // slideshow response".
        return try {
            val response = api.getRideSlideshow(rideId)
            if (response.isSuccessful) {
                val body = response.body()!!
                val slideshowJson = body.objectOrNull("slideshow")
                    ?: return Result.failure(Exception("Invalid slideshow response"))
                Result.success(RideSlideshow.fromJson(slideshowJson))
            } else {
                Result.failure(Exception("Slideshow not available: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    // Route
    suspend fun setRouteStrava(rideId: Int, stravaUrl: String): Result<GroupRide> {
        // The route endpoints return the ride as the top-level body, not inside "group_ride". That
        // is why the code below parses body directly.
        return try {
            val requestBody = buildJsonObject { put("url", stravaUrl) }
            val response = api.setGroupRideRouteStrava(rideId, requestBody)
            if (response.isSuccessful) {
                val body = response.body()!!
                Result.success(GroupRide.fromJson(body))
            } else {
                // The server's "error" string is preferred as the failure message, and the status
                // text is used when it cannot be read. The same fallback is used by the GPX, FIT,
                // manual and personal-time calls.
                val errorBody = response.errorBody()?.string()
                val errorMsg = try {
                    errorBody?.let { Json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.content }
                } catch (_: Exception) { null }
                Result.failure(Exception(errorMsg ?: "Failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    suspend fun setRouteGpx(rideId: Int, gpxData: ByteArray, filename: String): Result<GroupRide> {
        return try {
            // The bytes are sent as a multipart field named "file" with the GPX XML media type.
            // The filename is passed through unchanged.
            val requestBody = gpxData.toRequestBody("application/gpx+xml".toMediaType())
            val part = MultipartBody.Part.createFormData("file", filename, requestBody)
            val response = api.setGroupRideRouteGpx(rideId, part)
            if (response.isSuccessful) {
                val body = response.body()!!
                Result.success(GroupRide.fromJson(body))
            } else {
                val errorBody = response.errorBody()?.string()
                val errorMsg = try {
                    errorBody?.let { Json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.content }
                } catch (_: Exception) { null }
                Result.failure(Exception(errorMsg ?: "Failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    suspend fun setRouteFit(rideId: Int, fitData: ByteArray, filename: String): Result<GroupRide> {
        return try {
            // Same multipart shape as setRouteGpx, but typed as a generic binary stream for FIT
            // data.
            val requestBody = fitData.toRequestBody("application/octet-stream".toMediaType())
            val part = MultipartBody.Part.createFormData("file", filename, requestBody)
            val response = api.setGroupRideRouteFit(rideId, part)
            if (response.isSuccessful) {
                val body = response.body()!!
                Result.success(GroupRide.fromJson(body))
            } else {
                val errorBody = response.errorBody()?.string()
                val errorMsg = try {
                    errorBody?.let { Json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.content }
                } catch (_: Exception) { null }
                Result.failure(Exception(errorMsg ?: "Failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    suspend fun setRouteManual(rideId: Int, distanceKm: Double, elevationM: Double?): Result<GroupRide> {
        return try {
            val requestBody = buildJsonObject {
                // The distance is always sent. The elevation is omitted when null rather than sent
                // as JSON null.
                put("distance_km", distanceKm)
                elevationM?.let { put("elevation_m", it) }
            }
            val response = api.setGroupRideRouteManual(rideId, requestBody)
            if (response.isSuccessful) {
                val body = response.body()!!
                Result.success(GroupRide.fromJson(body))
            } else {
                val errorBody = response.errorBody()?.string()
                val errorMsg = try {
                    errorBody?.let { Json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.content }
                } catch (_: Exception) { null }
                Result.failure(Exception(errorMsg ?: "Failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    /**
     * Also parses the whole body as the ride, but reports errors by status code only, without
     * reading the error body.
     */
    suspend fun deleteRoute(rideId: Int): Result<GroupRide> {
        return try {
            val response = api.deleteGroupRideRoute(rideId)
            if (response.isSuccessful) {
                val body = response.body()!!
                Result.success(GroupRide.fromJson(body))
            } else {
                Result.failure(Exception("Delete route failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    // Photo
    suspend fun uploadRidePhoto(
        rideId: Int,
        imageData: ByteArray,
        caption: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
    ): Result<Unit> {
        // The image is always labelled JPEG and named "ride_photo.jpg", whatever the bytes are.
        return try {
            val requestBody = imageData.toRequestBody("image/jpeg".toMediaType())
            val part = MultipartBody.Part.createFormData("image", "ride_photo.jpg", requestBody)
            val captionPart = caption?.toRequestBody("text/plain".toMediaType())
            // The coordinates are sent as their Kotlin decimal text, e.g. 51.5 becomes "51.5".
            // Null values become null parts and are passed to the api as null.
            val latPart = latitude?.toString()?.toRequestBody("text/plain".toMediaType())
            val lonPart = longitude?.toString()?.toRequestBody("text/plain".toMediaType())
            val response = api.uploadRidePhoto(rideId, part, captionPart, latPart, lonPart)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Upload failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    // Personal Time
    suspend fun updatePersonalTime(rideId: Int, personalStart: String, personalEnd: String): Result<GroupRide> {
        // Both personal times are required and sent as given. The result is read from the
        // "group_ride" envelope, and a server "error" string is preferred on failure.
        return try {
            val requestBody = buildJsonObject {
                put("personal_start", personalStart)
                put("personal_end", personalEnd)
            }
            val response = api.updatePersonalTime(rideId, requestBody)
            if (response.isSuccessful) {
                val body = response.body()!!
                val rideJson = body.objectOrNull("group_ride")
                    ?: return Result.failure(Exception("Invalid response"))
                Result.success(GroupRide.fromJson(rideJson))
            } else {
                val errorBody = response.errorBody()?.string()
                val errorMsg = try {
                    errorBody?.let { Json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.content }
                } catch (_: Exception) { null }
                Result.failure(Exception(errorMsg ?: "Update personal time failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    // Extend
    suspend fun extendRide(rideId: Int, hours: Int): Result<GroupRide> {
        // Sends the number of hours to extend as a JSON integer and returns the updated ride.
        return try {
            val requestBody = buildJsonObject {
                put("hours", hours)
            }
            val response = api.extendGroupRide(rideId, requestBody)
            if (response.isSuccessful) {
                val body = response.body()!!
                val rideJson = body.objectOrNull("group_ride")
                    ?: return Result.failure(Exception("Invalid response"))
                Result.success(GroupRide.fromJson(rideJson))
            } else {
                Result.failure(Exception("Extend failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }

    // Switch Ride
    suspend fun switchToRide(rideId: Int): Result<GroupRide> {
        // Switches to the given ride and returns its state from the "group_ride" envelope. The
        // parsing and error handling match the other lifecycle calls.
        return try {
            val response = api.switchToRide(rideId)
            if (response.isSuccessful) {
                val body = response.body()!!
                val rideJson = body.objectOrNull("group_ride")
                    ?: return Result.failure(Exception("Invalid response"))
                Result.success(GroupRide.fromJson(rideJson))
            } else {
                Result.failure(Exception("Switch failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            failure(e)
        }
    }
}
