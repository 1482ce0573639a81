/*
 * Declares the app's HTTP contract with its backend as a Retrofit interface. Each suspend method
 * maps to one HTTP verb and one relative path, and Retrofit builds the implementation at runtime
 * from the annotations. Every call returns a Response wrapper, so non-2xx statuses come back as
 * values the caller must inspect rather than as exceptions, while I/O failures still throw. Most
 * bodies and results are untyped JsonObject, which leaves field names and parsing to callers; a
 * few return a raw ResponseBody, a JsonArray or typed analytics classes. Null @Query and @Part
 * arguments are dropped from the request, and Kotlin default arguments are filled in at the call
 * site before Retrofit sees them.
 */
package org.bravorix.android.core.network

import java.util.TimeZone
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.bravorix.android.features.analytics.data.AISummaryResponse
import org.bravorix.android.features.analytics.data.AnalyticsDashboardResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Complete Retrofit interface — all mobile API endpoints.
 */
interface ApiService {

    // ── Auth ───────────────────────────────────────────────────────────────
    @POST("auth/mobile/login")
    suspend fun login(@Body body: JsonObject): Response<JsonObject>

    /**
     * Like login, this posts whatever JsonObject the caller built, so the client enforces no
     * request shape and the caller must check isSuccessful before reading the body.
     */
    @POST("auth/mobile/register")
    suspend fun register(@Body body: JsonObject): Response<JsonObject>

    @POST("auth/mobile/logout")
    suspend fun logout(@Body body: JsonObject): Response<JsonObject>

    /**
     * The caller supplies the body and reads the reply, so storing or replacing any returned
     * credentials happens outside this interface.
     */
    @POST("auth/mobile/refresh")
    suspend fun refreshToken(@Body body: JsonObject): Response<JsonObject>

    @POST("auth/google/mobile")
    suspend fun googleLogin(@Body body: JsonObject): Response<JsonObject>

    /**
     * The path has no auth/ or mobile/ segment, so it resolves directly under the base URL, unlike
     * the other calls in this group.
     */
    @POST("forgot-password")
    suspend fun forgotPassword(@Body body: JsonObject): Response<JsonObject>

    // ── User ───────────────────────────────────────────────────────────────
    @GET("user/profile")
    suspend fun getProfile(): Response<JsonObject>

    /**
     * Writes go to mobile/profile, but getProfile above reads from user/profile, so a read and a
     * write target different paths.
     */
    @PUT("mobile/profile")
    suspend fun updateProfile(@Body body: JsonObject): Response<JsonObject>

    @Multipart
    @POST("mobile/profile/picture")
    suspend fun uploadProfilePicture(@Part image: MultipartBody.Part): Response<JsonObject>

    @DELETE("mobile/profile/picture")
    suspend fun deleteProfilePicture(): Response<JsonObject>

    /**
     * This call sits under user/ rather than mobile/, resolving relative to the same base URL as
     * the rest.
     */
    @POST("user/change-password")
    suspend fun changePassword(@Body body: JsonObject): Response<JsonObject>

    @GET("mobile/version")
    suspend fun getAppVersion(): Response<JsonObject>

    // ── Feed mobile ──────────────────────────────────────────────────────────────
    @GET("mobile/feed")
    suspend fun getFeed(
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 15,
        @Query("club_id") clubId: Int? = null,
        @Query("supports_ride_story") supportsRideStory: Int = 1,
        @Query("supports_video_post") supportsVideoPost: Int = 1
    ): Response<JsonObject>

    /**
     * The image part is required, and each RequestBody field is optional. A null field is left out
     * of the multipart body entirely, so the server gets only the fields supplied. club_ids
     * travels as one text part, so the caller must encode several ids into that single value.
     */
    @Multipart
    @POST("mobile/posts")
    suspend fun createPhotoPost(
        @Part image: MultipartBody.Part,
        @Part("text_content") textContent: RequestBody? = null,
        @Part("latitude") latitude: RequestBody? = null,
        @Part("longitude") longitude: RequestBody? = null,
        @Part("location_name") locationName: RequestBody? = null,
        @Part("club_ids") clubIds: RequestBody? = null,
        @Part("idempotency_key") idempotencyKey: RequestBody? = null
    ): Response<JsonObject>

    /**
     * This sends a JSON body only, with no file part, unlike createPhotoPost's multipart upload.
     */
    @POST("mobile/video-posts")
    suspend fun createVideoPost(@Body body: JsonObject): Response<JsonObject>

    /**
     * Retrofit URL-encodes the Int into the {id} segment, for example 42 becomes
     * mobile/feed-posts/42.
     */
    @DELETE("mobile/feed-posts/{id}")
    suspend fun deleteFeedPost(@Path("id") id: Int): Response<JsonObject>

    /**
     * Only the clubs sub-resource of the post is patched, and the body contents are left entirely
     * to the caller.
     */
    @PATCH("mobile/feed-posts/{id}/clubs")
    suspend fun updateFeedPostClubs(
        @Path("id") id: Int,
        @Body body: JsonObject
    ): Response<JsonObject>

    @GET("mobile/clubs")
    suspend fun getClubs(): Response<JsonObject>

    /**
     * query is non-null, so an empty string is still sent as a q parameter with an empty value.
     */
    @GET("mobile/clubs/search")
    suspend fun searchClubs(@Query("q") query: String): Response<JsonObject>

    /**
     * The reply is returned as a plain JsonObject, so extracting any URL from it is up to the
     * caller.
     */
    @POST("mobile/video-upload-url")
    suspend fun getVideoUploadUrl(@Body body: JsonObject): Response<JsonObject>

    // ── Messenger ────────────────────────────────────────────────────────────────────
    @GET("mobile/messenger/unread-count")
    suspend fun getUnreadCount(): Response<JsonObject>

    @GET("mobile/messenger/conversations")
    suspend fun getConversations(): Response<JsonObject>

    @POST("mobile/messenger/conversations")
    suspend fun createConversation(@Body body: JsonObject): Response<JsonObject>

    /**
     * before and after are optional cursors. With both null the request carries only limit, for
     * example .../messages?limit=30. If both are given, both are sent and the server decides how
     * to combine them.
     */
    @GET("mobile/messenger/conversations/{id}/messages")
    suspend fun getMessages(
        @Path("id") conversationId: Int,
        @Query("before") before: String? = null,
        @Query("after") after: String? = null,
        @Query("limit") limit: Int = 30
    ): Response<JsonObject>

    @POST("mobile/messenger/conversations/{id}/messages")
    suspend fun sendMessage(
        @Path("id") conversationId: Int,
        @Body body: JsonObject
    ): Response<JsonObject>

    /**
     * Media goes to a conversation-scoped multipart path, separate from sendMessage's JSON body.
     */
    @Multipart
    @POST("mobile/messenger/conversations/{id}/messages/media")
    suspend fun messengerUploadMedia(
        @Path("id") conversationId: Int,
        @Part image: MultipartBody.Part
    ): Response<JsonObject>

    @POST("mobile/messenger/conversations/{id}/read")
    suspend fun markConversationRead(@Path("id") conversationId: Int): Response<JsonObject>

    @POST("mobile/messenger/messages/{id}/react")
    suspend fun reactToMessage(
        @Path("id") messageId: Int,
        @Body body: JsonObject
    ): Response<JsonObject>

    /**
     * Messages are addressed by their own id, not nested under a conversation, so no conversation
     * id is needed here.
     */
    @DELETE("mobile/messenger/messages/{id}")
    suspend fun deleteMessage(@Path("id") messageId: Int): Response<JsonObject>

    @GET("mobile/messenger/conversations/{id}/members")
    suspend fun getConversationMembers(@Path("id") conversationId: Int): Response<JsonObject>

    @POST("mobile/messenger/conversations/{id}/members")
    suspend fun addConversationMembers(
        @Path("id") conversationId: Int,
        @Body body: JsonObject
    ): Response<JsonObject>

    /**
     * Both placeholders are filled by name, so the URL depends on the annotation names and not on
     * parameter order.
     */
    @DELETE("mobile/messenger/conversations/{id}/members/{userId}")
    suspend fun removeConversationMember(
        @Path("id") conversationId: Int,
        @Path("userId") userId: Int
    ): Response<JsonObject>

    /**
     * The mute settings travel in a PUT body built by the caller.
     */
    @PUT("mobile/messenger/conversations/{id}/mute")
    suspend fun muteConversation(
        @Path("id") conversationId: Int,
        @Body body: JsonObject
    ): Response<JsonObject>

    /**
     * Unlike getConversationMembers, this takes no conversation id.
     */
    @GET("mobile/messenger/members")
    suspend fun getMessengerMembers(): Response<JsonObject>

    // ── Notifications ────────────────────────────────────────────────────────────────
    @POST("notifications/register")
    suspend fun registerDevice(@Body body: JsonObject): Response<JsonObject>

    /** DELETE with body */
    @HTTP(method = "DELETE", path = "notifications/unregister", hasBody = true)
    suspend fun unregisterDevice(@Body body: JsonObject): Response<JsonObject>

    /**
     * This takes no parameters, and the caller reads the result as a plain JsonObject.
     */
    @GET("mobile/badge-counts")
    suspend fun getBadgeCounts(): Response<JsonObject>

    // ── Activities ────────────────────────────────────────────────────────────
    @GET("mobile/activities")
    suspend fun getActivities(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20
    ): Response<JsonObject>

    @GET("mobile/activities/{id}")
    suspend fun getActivity(@Path("id") id: Int): Response<JsonObject>

    /** Returns raw ResponseBody */
    @GET("mobile/activities/{id}/analytics")
    suspend fun getActivityAnalytics(@Path("id") activityId: Int): Response<ResponseBody>

    /**
     * This is a bodiless POST, so an empty body is sent and everything else is decided by the
     * server.
     */
    @POST("mobile/activities/sync")
    suspend fun syncActivities(): Response<JsonObject>

    /**
     * No body is sent, so the client passes no intended on or off state and the outcome depends
     * only on the server.
     */
    @POST("mobile/activities/{id}/kudos")
    suspend fun toggleKudos(@Path("id") id: Int): Response<JsonObject>

    /**
     * Athlete profile calls live under athlete/ rather than mobile/.
     */
    @GET("athlete/profile")
    suspend fun getAthleteProfile(): Response<JsonObject>

    @PUT("athlete/profile")
    suspend fun updateAthleteProfile(@Body body: JsonObject): Response<JsonObject>

    // ── Articles ──────────────────────────────────────────────────────────────
    @GET("articles")
    suspend fun getArticles(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 10
    ): Response<JsonObject>

    /**
     * slug is a free String that Retrofit URL-encodes into the path, so callers pass it unencoded.
     */
    @GET("articles/{slug}")
    suspend fun getArticle(@Path("slug") slug: String): Response<JsonObject>

    // ── Feed ──────────────────────────────────────────────────────────────────
    @GET("mobile/feed/delta")
    suspend fun getFeedDelta(
        @Query("since") since: String,
        @Query("club_id") clubId: Int? = null
    ): Response<JsonObject>

    /**
     * targetType is an unchecked String placed into the path, and any value is accepted on the
     * client side.
     */
    @GET("mobile/comments/{targetType}/{targetId}")
    suspend fun getComments(
        @Path("targetType") targetType: String,
        @Path("targetId") targetId: Int
    ): Response<JsonObject>

    @POST("mobile/comments")
    suspend fun createComment(@Body body: JsonObject): Response<JsonObject>

    @DELETE("mobile/comments/{id}")
    suspend fun deleteComment(@Path("id") id: Int): Response<JsonObject>

    @GET("mobile/reactions/{targetType}/{targetId}")
    suspend fun getReactions(
        @Path("targetType") targetType: String,
        @Path("targetId") targetId: Int
    ): Response<JsonObject>

    /**
     * The target being reacted to is identified in the JSON body, not in the path as it is in
     * getReactions.
     */
    @POST("mobile/reactions")
    suspend fun toggleReaction(@Body body: JsonObject): Response<JsonObject>

    /**
     * limit defaults to 20 when the caller omits it, and query is always sent.
     */
    @GET("mobile/gifs/search")
    suspend fun searchGifs(
        @Query("q") query: String,
        @Query("limit") limit: Int = 20
    ): Response<JsonObject>

    // ── Voice upload ──────────────────────────────────────────────────────────
    @Multipart
    @POST("mobile/voice-notes")
    suspend fun uploadVoiceNote(
        @Part audio: MultipartBody.Part,
        @Part("duration") duration: RequestBody? = null,
        @Part("activity_id") activityId: RequestBody? = null,
        @Part("latitude") latitude: RequestBody? = null,
        @Part("longitude") longitude: RequestBody? = null,
        @Part("location_name") locationName: RequestBody? = null,
        @Part("club_ids") clubIds: RequestBody? = null,
        @Part("idempotency_key") idempotencyKey: RequestBody? = null
    ): Response<JsonObject>

    // ── Clubs ─────────────────────────────────────────────────────────────────
    @POST("mobile/clubs")
    suspend fun createClub(@Body body: JsonObject): Response<JsonObject>

    @GET("mobile/user/default-voice-clubs")
    suspend fun getDefaultVoiceClubs(): Response<JsonObject>

    /**
     * This replaces the stored club list with whatever the body holds. uploadVoiceNote above
     * leaves out each of its optional parts when null, in the same way as createPhotoPost.
     */
    @PUT("mobile/user/default-voice-clubs")
    suspend fun setDefaultVoiceClubs(@Body body: JsonObject): Response<JsonObject>

    @GET("mobile/clubs/{id}")
    suspend fun getClubDetail(@Path("id") id: Int): Response<JsonObject>

    /**
     * Joining requires a JSON body even though the club is already named in the path.
     */
    @POST("mobile/clubs/{id}/join")
    suspend fun joinClub(
        @Path("id") id: Int,
        @Body body: JsonObject
    ): Response<JsonObject>

    /**
     * This is a bodiless POST, so Retrofit sends an empty request body.
     */
    @POST("mobile/clubs/{id}/leave")
    suspend fun leaveClub(@Path("id") id: Int): Response<JsonObject>

    @PUT("mobile/clubs/{id}")
    suspend fun updateClub(
        @Path("id") id: Int,
        @Body body: JsonObject
    ): Response<JsonObject>

    @GET("mobile/clubs/{id}/members")
    suspend fun getClubMembers(@Path("id") id: Int): Response<JsonObject>

    @GET("mobile/clubs/{id}/requests")
    suspend fun getClubJoinRequests(@Path("id") id: Int): Response<JsonObject>

    /**
     * requestId names the join request itself, not the user who made it, so the caller needs the
     * id from getClubJoinRequests.
     */
    @POST("mobile/clubs/{clubId}/requests/{requestId}/approve")
    suspend fun approveJoinRequest(
        @Path("clubId") clubId: Int,
        @Path("requestId") requestId: Int
    ): Response<JsonObject>

    @POST("mobile/clubs/{clubId}/requests/{requestId}/reject")
    suspend fun rejectJoinRequest(
        @Path("clubId") clubId: Int,
        @Path("requestId") requestId: Int
    ): Response<JsonObject>

    /**
     * Promote, demote and ban are all bodiless POSTs that differ only in the last path segment.
     */
    @POST("mobile/clubs/{clubId}/members/{userId}/promote")
    suspend fun promoteMember(
        @Path("clubId") clubId: Int,
        @Path("userId") userId: Int
    ): Response<JsonObject>

    @POST("mobile/clubs/{clubId}/members/{userId}/demote")
    suspend fun demoteMember(
        @Path("clubId") clubId: Int,
        @Path("userId") userId: Int
    ): Response<JsonObject>

    @POST("mobile/clubs/{clubId}/members/{userId}/ban")
    suspend fun banMember(
        @Path("clubId") clubId: Int,
        @Path("userId") userId: Int
    ): Response<JsonObject>

    @HTTP(method = "DELETE", path = "mobile/clubs/{clubId}/members/{userId}", hasBody = false)
    suspend fun removeMember(
        @Path("clubId") clubId: Int,
        @Path("userId") userId: Int
    ): Response<JsonObject>

    // ── AI Coach ──────────────────────────────────────────────────────────────
    @GET("ai/history")
    suspend fun getAiHistory(): Response<JsonObject>

    @GET("ai/sessions")
    suspend fun getAiSessions(): Response<JsonObject>

    @GET("ai/sessions/{id}")
    suspend fun getAiSession(@Path("id") id: Int): Response<JsonObject>

    /**
     * The literal segment current shares a position with getAiSession's {id}, so telling the two
     * apart is done by the server's routing.
     */
    @GET("ai/sessions/current")
    suspend fun getCurrentAiSession(): Response<JsonObject>

    /**
     * This is a bodiless POST, so nothing about the new session is set by the client.
     */
    @POST("ai/sessions/new")
    suspend fun createNewAiSession(): Response<JsonObject>

    @POST("ai/sessions/{id}/close")
    suspend fun closeAiSession(@Path("id") id: Int): Response<JsonObject>

    /**
     * This uses the same path as getAiHistory but the DELETE verb.
     */
    @DELETE("ai/history")
    suspend fun clearAiHistory(): Response<JsonObject>

    @GET("mobile/coach/today-workout")
    suspend fun getTodayWorkout(): Response<JsonObject>

    /**
     * Compare getAnalyticsAISummary, which uses a different path, sends a tz parameter and returns
     * a typed response instead of a JsonObject.
     */
    @GET("ai/summary")
    suspend fun getAiSummary(): Response<JsonObject>

    /**
     * Annotated @Streaming so Retrofit does NOT buffer the response.
     */
    @Streaming
    @POST("ai/chat/stream")
    suspend fun aiChatStream(@Body body: JsonObject): Response<ResponseBody>

    @POST("ai/explain")
    suspend fun explainRecommendation(@Body body: JsonObject): Response<JsonObject>

    // ── Athlete Summary ───────────────────────────────────────────────────────
    @GET("mobile/athlete/summary")
    suspend fun getAthleteSummary(): Response<JsonObject>

    /**
     * This hits the same path as getAthleteSummary and differs only by user_id, which is a
     * non-null Int and so is always sent.
     */
    @GET("mobile/athlete/summary")
    suspend fun getMemberSummary(@Query("user_id") userId: Int): Response<JsonObject>

    // ── Training Goals ────────────────────────────────────────────────────────
    @GET("training/goals")
    suspend fun getTrainingGoals(): Response<JsonObject>

    @POST("training/goals")
    suspend fun createTrainingGoal(@Body body: JsonObject): Response<JsonObject>

    /**
     * The id goes in the path and the fields to change go in the PUT body.
     */
    @PUT("training/goals/{id}")
    suspend fun updateTrainingGoal(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @DELETE("training/goals/{id}")
    suspend fun deleteTrainingGoal(@Path("id") id: Int): Response<JsonObject>

    // ── Training Workouts ─────────────────────────────────────────────────────
    @GET("training/workouts")
    suspend fun getWorkouts(@Query("month") month: String? = null): Response<JsonObject>

    /**
     * getWorkouts above adds month only when it is non-null, and otherwise requests
     * training/workouts with no filter.
     */
    @POST("training/workouts")
    suspend fun createWorkout(@Body body: JsonObject): Response<JsonObject>

    @PUT("training/workouts/{id}")
    suspend fun updateWorkout(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @DELETE("training/workouts/{id}")
    suspend fun deleteWorkout(@Path("id") id: Int): Response<JsonObject>

    // ── AI memory + drafts ────────────────────────────────────────────────────
    @GET("ai/memory/facts")
    suspend fun getMemoryFacts(): Response<JsonObject>

    @DELETE("ai/memory/facts/{id}")
    suspend fun deleteMemoryFact(@Path("id") id: Int): Response<JsonObject>

    /**
     * This is the same path as deleteMemoryFact without the id segment, so it targets the whole
     * collection.
     */
    @DELETE("ai/memory/facts")
    suspend fun deleteAllMemoryFacts(): Response<JsonObject>

    @POST("ai/memory/facts/{id}/confirm")
    suspend fun confirmMemoryFact(@Path("id") id: Int): Response<JsonObject>

    /**
     * Among confirm, correct and reject, only correct carries a body, which holds the caller's
     * replacement content.
     */
    @POST("ai/memory/facts/{id}/correct")
    suspend fun correctMemoryFact(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @POST("ai/memory/facts/{id}/reject")
    suspend fun rejectMemoryFact(@Path("id") id: Int): Response<JsonObject>

    @GET("ai/drafts/pending")
    suspend fun getPendingDrafts(): Response<JsonObject>

    /**
     * Draft ids are Strings, unlike the Int ids used elsewhere, and are URL-encoded into the path
     * as given.
     */
    @POST("ai/drafts/{id}/approve")
    suspend fun approveDraft(@Path("id") id: String): Response<JsonObject>

    @POST("ai/drafts/{id}/reject")
    suspend fun rejectDraft(@Path("id") id: String): Response<JsonObject>

    // ── Group Rides ───────────────────────────────────────────────────────────
    @GET("mobile/group-rides")
    suspend fun getGroupRides(
        @Query("scope") scope: String = "upcoming",
        @Query("limit") limit: Int = 20,
        @Query("cursor") cursor: String? = null,
        @Query("club_id") clubId: Int? = null
    ): Response<JsonObject>

    /**
     * getGroupRides above defaults scope to upcoming and limit to 20, and leaves out cursor and
     * club_id when they are null.
     */
    @POST("mobile/group-rides")
    suspend fun createGroupRide(@Body body: JsonObject): Response<JsonObject>

    @GET("mobile/group-rides/{id}")
    suspend fun getGroupRide(@Path("id") id: Int): Response<JsonObject>

    /**
     * PATCH sends only the fields the caller puts in the body.
     */
    @PATCH("mobile/group-rides/{id}")
    suspend fun updateGroupRide(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @POST("mobile/group-rides/{id}/rsvp")
    suspend fun rsvpGroupRide(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    /**
     * This is a bodiless POST, like cancel, start, end and restore below, so each of them sends an
     * empty body.
     */
    @POST("mobile/group-rides/{id}/switch")
    suspend fun switchToRide(@Path("id") id: Int): Response<JsonObject>

    @POST("mobile/group-rides/{id}/cancel")
    suspend fun cancelGroupRide(@Path("id") id: Int): Response<JsonObject>

    @POST("mobile/group-rides/{id}/start")
    suspend fun startGroupRide(@Path("id") id: Int): Response<JsonObject>

    @POST("mobile/group-rides/{id}/end")
    suspend fun endGroupRide(@Path("id") id: Int): Response<JsonObject>

    /**
     * Unlike the other lifecycle calls, extend carries a JSON body.
     */
    @POST("mobile/group-rides/{id}/extend")
    suspend fun extendGroupRide(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @PATCH("mobile/group-rides/{id}/personal-time")
    suspend fun updatePersonalTime(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    /**
     * limit defaults to 30, and a null cursor is left out of the request.
     */
    @GET("mobile/group-rides/{id}/feed")
    suspend fun getGroupRideFeed(
        @Path("id") id: Int,
        @Query("limit") limit: Int = 30,
        @Query("cursor") cursor: String? = null
    ): Response<JsonObject>

    @POST("mobile/group-rides/{id}/feed")
    suspend fun postGroupRideFeed(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    /**
     * Voice posts to the ride feed go as a JSON body here, not as the multipart upload that
     * uploadVoiceNote uses.
     */
    @POST("mobile/group-rides/{id}/feed/voice")
    suspend fun postGroupRideVoice(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @POST("mobile/group-rides/{id}/location")
    suspend fun postRideLocation(@Path("id") rideId: Int, @Body body: JsonObject): Response<JsonObject>

    /**
     * since is an optional Int here, left out when null, whereas getFeedDelta's since is a
     * required String.
     */
    @GET("mobile/group-rides/{id}/locations")
    suspend fun getRideLocations(@Path("id") rideId: Int, @Query("since") since: Int? = null): Response<JsonObject>

    @GET("mobile/group-rides/{id}/slideshow")
    suspend fun getRideSlideshow(@Path("id") id: Int): Response<JsonObject>

    @GET("mobile/group-rides/{id}/story")
    suspend fun getRideStory(@Path("id") rideId: Int): Response<JsonObject>

    /**
     * limit defaults to 3 when the caller omits it.
     */
    @GET("mobile/group-rides/next")
    suspend fun getNextGroupRides(@Query("limit") limit: Int = 3): Response<JsonObject>

    @POST("mobile/group-rides/{id}/invites")
    suspend fun inviteToGroupRide(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    /**
     * This path has no mobile/ prefix, unlike the other group-ride calls, so it resolves directly
     * under the base URL.
     */
    @POST("group-rides/{id}/invite-email")
    suspend fun inviteEmailGroupRide(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @POST("mobile/group-rides/{id}/restore")
    suspend fun restoreGroupRide(@Path("id") id: Int): Response<JsonObject>

    // ── Route management ──────────────────────────────────────────────────────
    @GET("mobile/group-rides/{id}/route/gpx")
    suspend fun downloadGroupRideGpx(@Path("id") id: Int): Response<ResponseBody>

    @DELETE("mobile/group-rides/{id}/route")
    suspend fun deleteGroupRideRoute(@Path("id") id: Int): Response<JsonObject>

    @POST("mobile/group-rides/{id}/route/manual")
    suspend fun setGroupRideRouteManual(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    /**
     * This uploads to the same path that downloadGroupRideGpx reads with GET.
     */
    @Multipart
    @POST("mobile/group-rides/{id}/route/gpx")
    suspend fun setGroupRideRouteGpx(@Path("id") id: Int, @Part file: MultipartBody.Part): Response<JsonObject>

    @Multipart
    @POST("mobile/group-rides/{id}/route/fit")
    suspend fun setGroupRideRouteFit(@Path("id") id: Int, @Part file: MultipartBody.Part): Response<JsonObject>

    /**
     * Unlike the GPX and FIT variants, this sends JSON rather than a file.
     */
    @POST("mobile/group-rides/{id}/route/strava")
    suspend fun setGroupRideRouteStrava(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    // ── Ride Replay ────────────────────────────────────────────────────────────
    @GET("mobile/gps-tracks/{rideId}")
    suspend fun getGpsTracks(@Path("rideId") rideId: Int): Response<JsonObject>

    /**
     * There is no ride id in the path, so any link to a ride comes only from the body's contents.
     */
    @POST("mobile/gps-tracks")
    suspend fun uploadGpsTrack(@Body body: JsonObject): Response<JsonObject>

    /**
     * caption, latitude and longitude are each left out when null. Coordinates travel as text
     * parts, so the caller decides how numbers are formatted.
     */
    @Multipart
    @POST("mobile/group-rides/{id}/photos")
    suspend fun uploadRidePhoto(
        @Path("id") rideId: Int,
        @Part image: MultipartBody.Part,
        @Part("caption") caption: RequestBody? = null,
        @Part("latitude") latitude: RequestBody? = null,
        @Part("longitude") longitude: RequestBody? = null
    ): Response<JsonObject>

    // ── Analytics ─────────────────────────────────────────────────────────────
    @GET("mobile/analytics/dashboard")
    suspend fun getAnalyticsDashboard(): Response<AnalyticsDashboardResponse>

    /** Path has no mobile/ prefix. */
    @GET("analytics/ai-summary")
    suspend fun getAnalyticsAISummary(
        @Query("tz") timezone: String = TimeZone.getDefault().id
    ): Response<AISummaryResponse>

    /**
     * This is the only endpoint here typed as a top-level JsonArray, so a reply that is not an
     * array fails conversion.
     */
    @GET("mobile/analytics/ftp")
    suspend fun getFtpHistory(): Response<JsonArray>

    @POST("mobile/analytics/ftp")
    suspend fun addFtpEntry(@Body body: JsonObject): Response<JsonObject>

    /**
     * Entries are picked by a date query string passed through as given, not by a path id.
     */
    @DELETE("mobile/analytics/ftp")
    suspend fun deleteFtpEntry(@Query("date") date: String): Response<JsonObject>

    // ── Today Dashboard ───────────────────────────────────────────────────────
    @GET("mobile/today/key-metrics")
    suspend fun getTodayKeyMetrics(): Response<JsonObject>

    /**
     * The tz default is evaluated at each call, so it follows changes to the device zone and is
     * always sent (for example tz=Europe/Paris). date is left out when it is null.
     */
    @GET("mobile/today/ai-comment")
    suspend fun getTodayAiComment(
        @Query("date") date: String? = null,
        @Query("tz") tz: String = TimeZone.getDefault().id
    ): Response<JsonObject>

    @GET("mobile/today/nutrition")
    suspend fun getTodayNutrition(): Response<JsonObject>

    @GET("mobile/today/readiness")
    suspend fun getTodayReadiness(): Response<JsonObject>

    // ── Strava ────────────────────────────────────────────────────────────────
    /** Posts to a full callback URL given by the caller */
    @POST
    suspend fun stravaCallback(
        @Url url: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    @POST("mobile/strava/disconnect")
    suspend fun disconnectStrava(): Response<JsonObject>

    // ── Health Sync ───────────────────────────────────────────────────────────

    @POST("mobile/health/sync")
    suspend fun syncHealthData(
        @Body payload: JsonObject
    ): Response<ResponseBody>

    /**
     * Like syncHealthData, this returns a raw ResponseBody with no JSON conversion, and the caller
     * is responsible for closing it.
     */
    @POST("mobile/health/disconnect")
    suspend fun disconnectHealth(): Response<ResponseBody>

}
