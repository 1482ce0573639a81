/*
 * Builds one feed entry from a server JSON object and exposes the values the feed UI needs,
 * covering activity, post and ride story items in one flat type whose fields are all optional or
 * defaulted. The companion's fromJson reads each field from its snake_case key through the shared
 * JSON helpers and turns absent nested data into nulls, zeros or empty lists. The computed
 * properties then derive the card kind, a list key, display name and initials, kilometres,
 * reaction totals and sport groupings from the lowercased activity type. The reaction counters and
 * flags are var, so they can be changed in place after parsing. fromJson never sets isPending or
 * source, so parsed items keep their defaults.
 */
package org.bravorix.android.features.feed.data.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.doubleOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.longOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * A structured feed JSON object. The fields vary with item_type
 * (activity / post / ride): all of them are exposed, as optional.
 */
data class FeedItem(
    val itemType: FeedItemType,
    val id: Int,

    // Activity fields
    val stravaActivityId: Long? = null,
    val name: String? = null,
    val type: String? = null, // ride, run, swim...
    val distance: Double? = null,
    val movingTime: Int? = null,
    val totalElevationGain: Double? = null,
    val averageSpeed: Double? = null,
    val elapsedTime: Int? = null,
    val averageWatts: Double? = null,
    val maxWatts: Int? = null,
    val averageHeartrate: Double? = null,
    val maxHeartrate: Int? = null,
    val maxSpeed: Double? = null,
    val calories: Double? = null,
    val tss: Double? = null,
    val sufferScore: Double? = null,
    val polyline: String? = null,
    val locationCity: String? = null,
    val locationCountry: String? = null,
    val photos: List<ActivityPhoto> = emptyList(),
    var clubupCount: Int = 0,
    var assCount: Int = 0,
    var hasClubup: Boolean = false,
    var hasAss: Boolean = false,
    val recentReactors: List<Reactor> = emptyList(),
    val commentCount: Int = 0,
    val aiComment: String? = null,

    // User info
    val userId: Int = 0,
    val userName: String? = null,
    val userFirstName: String? = null,
    val userLastName: String? = null,
    val userProfilePicture: String? = null,

    // Post fields
    val audioUrl: String? = null,
    val durationS: Int? = null,
    val transcript: String? = null,
    val voiceNotes: List<VoiceNoteData> = emptyList(),
    val imageUrl: String? = null,
    val media: List<PostMedia> = emptyList(),
    val textContent: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationName: String? = null,
    val timestamp: String? = null,
    val clubIds: List<Int> = emptyList(),

    // Ride fields
    val rideStoryId: Int? = null,
    val rideId: Int? = null,
    val coverImageUrl: String? = null,
    val itemCount: Int? = null,
    val participantCount: Int? = null,
    val totalDistance: Double? = null,
    val totalElevation: Double? = null,
    val durationMinutes: Int? = null,

    // Local pending state (not in the server JSON)
    val isPending: Boolean = false,
    val source: FeedItemSource = FeedItemSource.Post,
) {
    /** Which card the feed draws for this item. */
    val kind: FeedItemKind
        get() = when (itemType) {
            // This when has no else branch, so adding a FeedItemType constant stops compilation
            // until the new constant is mapped here.
            FeedItemType.ACTIVITY -> FeedItemKind.ACTIVITY
            FeedItemType.RIDE_STORY -> FeedItemKind.RIDE_STORY
            FeedItemType.PHOTO_POST -> FeedItemKind.FEED_PHOTO_POST
            // Voice notes and video posts share the generic post card, while photo posts get their
            // own card.
            FeedItemType.VOICE_NOTE, FeedItemType.VIDEO_POST -> FeedItemKind.FEED_POST
        }

    /** The author's profile id, or null when the item has no known author. */
    val profileId: Int?
        get() = userId.takeIf { it > 0 }

    /** Id composite (items pending + distinction type). */
    val stableId: String
        get() = if (isPending) "pending_$id" else "${itemType.value}_$id"

    // Joins whichever of first and last name are present with a space, then falls back to userName
    // and then to "User". For example, first "Ana" with no last name gives "Ana".
    val userFullName: String
        get() = listOfNotNull(userFirstName, userLastName).takeIf { it.isNotEmpty() }?.joinToString(" ")
            ?: userName ?: "User"

    // Gives up to two uppercase letters and never an empty string.
    val userInitials: String
        get() {
            // firstOrNull makes an empty first or last name contribute nothing instead of
            // throwing.
            val first = userFirstName?.firstOrNull()?.uppercaseChar()
            val last = userLastName?.firstOrNull()?.uppercaseChar()
            var initials = listOfNotNull(first, last).joinToString("")
            if (initials.isEmpty()) {
                // Reached only when neither name part gave a letter. For example, userName "bob"
                // gives "B", and no names at all give "?".
                initials = userName?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            }
            return initials
        }

    // Divides by 1000, so a distance of 12345.0 gives 12.345. A missing distance gives 0.0.
    val distanceKm: Double
        get() = (distance ?: 0.0) / 1000.0

    // The isNullOrEmpty check smart-casts polyline to non-null so that length compiles. A polyline
    // of 10 characters or fewer counts as having no map.
    val hasMap: Boolean
        get() = !polyline.isNullOrEmpty() && polyline.length > 10

    // Reads the two mutable counters each time, so it follows any in-place change to clubupCount
    // or assCount.
    val totalReactions: Int
        get() = clubupCount + assCount

    /** 'activity' ou 'feed_post'. */
    val reactionTargetType: String
        get() = if (itemType == FeedItemType.ACTIVITY) "activity" else "feed_post"

    // MARK: - Activity helpers

    val isCycling: Boolean
        get() = type?.lowercase() in setOf("ride", "virtualride", "mountainbikeride", "ebikeride", "handcycle", "velomobile")

    // Like the other type checks, this one lowercases before comparing, so "TrailRun" matches
    // "trailrun". A null type matches no set and gives false.
    val isRunning: Boolean
        get() = type?.lowercase() in setOf("run", "virtualrun", "trailrun")

    // Only the exact type "swim" counts, in any letter case.
    val isSwimming: Boolean
        get() = type?.lowercase() == "swim"

    // Walking and hiking form one group here and share one icon below.
    val isWalkHike: Boolean
        get() = type?.lowercase() in setOf("walk", "hike")

    /** Distance-based activities (cycling, running, swimming, walking, snow and board sports, paddling...). */
    val isDistanceBased: Boolean
        get() = isCycling || isRunning || isSwimming || isWalkHike || type?.lowercase() in setOf(
            "nordicski", "alpineski", "backcountryski", "iceskate", "inlineskate",
            "kayaking", "kitesurf", "rowing", "skateboard", "snowboard", "surfing",
            "windsurf", "canoeing", "standuppaddling"
        )

    // Joins city and country with ", ", for example "Lyon, France", or just "France" when the city
    // is missing. The value is null when both are missing.
    val locationString: String?
        get() = listOfNotNull(locationCity, locationCountry).joinToString(", ").takeIf { it.isNotEmpty() }

    // Only the base types are matched. "VirtualRide" and the other cycling variants fall to
    // "fitness_center" because this checks the raw type, not isCycling.
    val activityTypeIcon: String
        get() = when (type?.lowercase()) {
            "ride" -> "pedal_bike"
            "run" -> "directions_run"
            "swim" -> "pool"
            "walk", "hike" -> "hiking"
            else -> "fitness_center"
        }

    // Holds the JSON factory used to turn server feed objects into FeedItem values.
    companion object {
        /**
         * Missing scalar keys become null, or 0 and false for counters and flags, and a missing id
         * becomes 0. The item type string is passed to FeedItemType.from as it was read.
         */
        fun fromJson(json: JsonObject): FeedItem {
            // Array elements that are not JSON objects are skipped rather than failing the whole
            // item.
            val photos = json.arrayOrNull("photos")?.mapNotNull { (it as? JsonObject)?.let(ActivityPhoto::fromJson) }
                ?: emptyList()
            // A reactor object without user_id is still kept, with userId 0.
            val recentReactors = json.arrayOrNull("recent_reactors")?.mapNotNull { el ->
                (el as? JsonObject)?.let { r ->
                    Reactor(
                        userId = r.intOrNull("user_id") ?: 0,
                        userProfilePicture = r.stringOrNull("user_profile_picture")
                    )
                }
            } ?: emptyList()
            // Voice notes may arrive as a "voice_notes" array, as a single "voice_note" object, or
            // as both.
            val legacyVoiceNotes = json.arrayOrNull("voice_notes")?.mapNotNull { (it as? JsonObject)?.let(VoiceNoteData::fromJson) }
                ?: emptyList()
            // A single embedded voice note is read separately and is merged after the array
            // entries below.
            val embeddedVoiceNote = json.objectOrNull("voice_note")?.let(VoiceNoteData::fromJson)

            // The parsing steps are chained in fixed fallback order: voiceNotes lists array
            // entries first and then the embedded note, and timestamp uses start_date_local only
            // when "timestamp" is missing. In clubIds, each primitive's content is parsed, so 7
            // and "7" both give 7 and non-numeric entries are dropped.
            return FeedItem(
                itemType = FeedItemType.from(json.stringOrNull("item_type")),
                id = json.intOrNull("id") ?: 0,
                stravaActivityId = json.longOrNull("strava_activity_id"),
                name = json.stringOrNull("name"),
                type = json.stringOrNull("type"),
                distance = json.doubleOrNull("distance"),
                movingTime = json.intOrNull("moving_time"),
                totalElevationGain = json.doubleOrNull("total_elevation_gain"),
                averageSpeed = json.doubleOrNull("average_speed"),
                elapsedTime = json.intOrNull("elapsed_time"),
                averageWatts = json.doubleOrNull("average_watts"),
                maxWatts = json.intOrNull("max_watts"),
                averageHeartrate = json.doubleOrNull("average_heartrate"),
                maxHeartrate = json.intOrNull("max_heartrate"),
                maxSpeed = json.doubleOrNull("max_speed"),
                calories = json.doubleOrNull("calories"),
                tss = json.doubleOrNull("tss"),
                sufferScore = json.doubleOrNull("suffer_score"),
                polyline = json.stringOrNull("polyline"),
                locationCity = json.stringOrNull("location_city"),
                locationCountry = json.stringOrNull("location_country"),
                photos = photos,
                clubupCount = json.intOrNull("clubup_count") ?: 0,
                assCount = json.intOrNull("ass_count") ?: 0,
                hasClubup = json.boolOrDefault("has_clubup"),
                hasAss = json.boolOrDefault("has_ass"),
                recentReactors = recentReactors,
                commentCount = json.intOrNull("comment_count") ?: 0,
                aiComment = json.stringOrNull("ai_comment"),
                userId = json.intOrNull("user_id") ?: 0,
                userName = json.stringOrNull("user_name"),
                userFirstName = json.stringOrNull("user_first_name"),
                userLastName = json.stringOrNull("user_last_name"),
                userProfilePicture = json.stringOrNull("user_profile_picture"),
                audioUrl = json.stringOrNull("audio_url"),
                durationS = json.intOrNull("duration_s"),
                transcript = json.stringOrNull("transcript"),
                voiceNotes = legacyVoiceNotes + listOfNotNull(embeddedVoiceNote),
                imageUrl = json.stringOrNull("image_url"),
                media = json.arrayOrNull("media")?.mapNotNull { el ->
                    val o = el as? JsonObject ?: return@mapNotNull null
                    // A media entry without a url is dropped entirely, since PostMedia needs a
                    // non-null url.
                    val url = o.stringOrNull("url") ?: return@mapNotNull null
                    // A missing type defaults to "photo" and a missing position to 0, while
                    // thumbnail, duration and size stay null.
                    PostMedia(
                        url = url,
                        type = o.stringOrNull("type") ?: "photo",
                        thumbnailUrl = o.stringOrNull("thumbnail_url"),
                        durationS = o.intOrNull("duration_s"),
                        width = o.intOrNull("width"),
                        height = o.intOrNull("height"),
                        position = o.intOrNull("position") ?: 0,
                    )
                } ?: emptyList(),
                textContent = json.stringOrNull("text_content"),
                latitude = json.doubleOrNull("latitude"),
                longitude = json.doubleOrNull("longitude"),
                locationName = json.stringOrNull("location_name"),
                timestamp = json.stringOrNull("timestamp") ?: json.stringOrNull("start_date_local"),
                clubIds = json.arrayOrNull("club_ids")?.mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() } ?: emptyList(),
                rideStoryId = json.intOrNull("ride_story_id"),
                rideId = json.intOrNull("ride_id"),
                coverImageUrl = json.stringOrNull("cover_image_url"),
                itemCount = json.intOrNull("item_count"),
                participantCount = json.intOrNull("participant_count"),
                totalDistance = json.doubleOrNull("total_distance"),
                totalElevation = json.doubleOrNull("total_elevation"),
                durationMinutes = json.intOrNull("duration_minutes"),
            )
        }
    }
}
