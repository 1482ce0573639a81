package org.bravorix.android.features.feed.ui

import androidx.lifecycle.ViewModel
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import org.bravorix.android.core.database.dao.PendingOperationDao
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.feed.data.model.FeedItemType

class FeedViewModel(
    private val pendingOperationDao: PendingOperationDao
) : ViewModel() {

    private val jsonParser = Json { ignoreUnknownKeys = true }
    private val _items = MutableStateFlow<List<FeedItem>>(emptyList())
    /**
     * Builds a snake_case JSON object of a feed item, with its nested lists as arrays of objects.
     */
    private fun serializeFeedItemToJson(item: FeedItem): String {
        val map = mutableMapOf<String, Any?>()
        map["item_type"] = item.itemType.value
        map["id"] = item.id
        map["strava_activity_id"] = item.stravaActivityId
        map["name"] = item.name
        map["type"] = item.type
        map["distance"] = item.distance
        map["moving_time"] = item.movingTime
        map["total_elevation_gain"] = item.totalElevationGain
        map["average_speed"] = item.averageSpeed
        map["elapsed_time"] = item.elapsedTime
        map["average_watts"] = item.averageWatts
        map["max_watts"] = item.maxWatts
        map["average_heartrate"] = item.averageHeartrate
        map["max_heartrate"] = item.maxHeartrate
        map["max_speed"] = item.maxSpeed
        map["calories"] = item.calories
        map["suffer_score"] = item.sufferScore
        map["polyline"] = item.polyline
        map["location_city"] = item.locationCity
        map["location_country"] = item.locationCountry
        map["clubup_count"] = item.clubupCount
        map["ass_count"] = item.assCount
        map["has_clubup"] = item.hasClubup
        map["has_ass"] = item.hasAss
        map["comment_count"] = item.commentCount
        map["ai_comment"] = item.aiComment
        map["user_id"] = item.userId
        map["user_name"] = item.userName
        map["user_first_name"] = item.userFirstName
        map["user_last_name"] = item.userLastName
        map["user_profile_picture"] = item.userProfilePicture
        map["audio_url"] = item.audioUrl
        map["duration_s"] = item.durationS
        map["transcript"] = item.transcript
        map["image_url"] = item.imageUrl
        map["text_content"] = item.textContent
        map["latitude"] = item.latitude
        map["longitude"] = item.longitude
        map["location_name"] = item.locationName
        map["timestamp"] = item.timestamp
        map["ride_story_id"] = item.rideStoryId
        map["ride_id"] = item.rideId
        map["cover_image_url"] = item.coverImageUrl
        map["item_count"] = item.itemCount
        map["participant_count"] = item.participantCount
        map["total_distance"] = item.totalDistance
        map["total_elevation"] = item.totalElevation
        map["duration_minutes"] = item.durationMinutes

        val jsonObj = buildJsonObject {
            // Values of other types are left out of the JSON
            map.forEach { (key, value) ->
                when (value) {
                    is String -> put(key, JsonPrimitive(value))
                    is Int -> put(key, JsonPrimitive(value))
                    is Long -> put(key, JsonPrimitive(value))
                    is Double -> put(key, JsonPrimitive(value))
                    is Boolean -> put(key, JsonPrimitive(value))
                    // Null fields are written as JSON null, so every key in the map is always
                    // present in the output.
                    null -> put(key, JsonNull)
                    else -> {}
                }
            }

            // The photos, media, voice note, reactor and club id arrays are always written, as []
            // when the list is empty.
            val photosArr = buildJsonArray {
                item.photos.forEach { photo ->
                    val photoObj = buildJsonObject {
                        put("id", JsonPrimitive(photo.id))
                        put("url_100", photo.url100?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("url_600", photo.url600?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("url_original", photo.urlOriginal?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("caption", photo.caption?.let { JsonPrimitive(it) } ?: JsonNull)
                    }
                    add(photoObj)
                }
            }
            put("photos", photosArr)

            val mediaArr = buildJsonArray {
                item.media.forEach { media ->
                    val mediaObj = buildJsonObject {
                        put("url", JsonPrimitive(media.url))
                        put("type", JsonPrimitive(media.type))
                        put("thumbnail_url", media.thumbnailUrl?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("duration_s", media.durationS?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("width", media.width?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("height", media.height?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("position", JsonPrimitive(media.position))
                    }
                    add(mediaObj)
                }
            }
            put("media", mediaArr)

            val voiceArr = buildJsonArray {
                item.voiceNotes.forEach { note ->
                    val noteObj = buildJsonObject {
                        put("id", JsonPrimitive(note.id))
                        put("audio_url", JsonPrimitive(note.audioUrl))
                        put("duration_s", JsonPrimitive(note.durationS))
                        put("transcript", note.transcript?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("clubup_count", JsonPrimitive(note.clubupCount))
                        put("ass_count", JsonPrimitive(note.assCount))
                        put("has_clubup", JsonPrimitive(note.hasClubup))
                        put("has_ass", JsonPrimitive(note.hasAss))
                        put("latitude", note.latitude?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("longitude", note.longitude?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("location_name", note.locationName?.let { JsonPrimitive(it) } ?: JsonNull)
                    }
                    add(noteObj)
                }
            }
            put("voice_notes", voiceArr)

            val reactorsArr = buildJsonArray {
                item.recentReactors.forEach { reactor ->
                    val reactorObj = buildJsonObject {
                        put("user_id", JsonPrimitive(reactor.userId))
                        put(
                            "user_profile_picture",
                            reactor.userProfilePicture?.let { JsonPrimitive(it) } ?: JsonNull
                        )
                    }
                    add(reactorObj)
                }
            }
            put("recent_reactors", reactorsArr)

            val clubIdsArr = buildJsonArray {
                item.clubIds.forEach { id -> add(JsonPrimitive(id)) }
            }
            put("club_ids", clubIdsArr)
        }

        return jsonObj.toString()
    }

    private fun parseTimestampEpoch(timestamp: String?): Long {
        // A missing or unparseable timestamp yields 0, which sorts as the oldest possible time.
        if (timestamp == null) return 0L
        return try {
            val trimmed = timestamp.take(19)
            // Keeps the first 19 characters, the "yyyy-MM-ddTHH:mm:ss" part, so fractional seconds
            // and any offset or "Z" are dropped and the time is read in the device's default zone.
            val localDateTime = LocalDateTime.parse(trimmed, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: Exception) {
            0L
        }
    }

    // Puts queued posts and voice notes in front of the feed, replacing any pending items shown before
    private suspend fun mergePendingItems() {
        // Any failure reading the queue leaves the current list unchanged.
        try {
            val pendingOps = pendingOperationDao.getPending()
            
            val filteredPending = pendingOps.filter {
                // Other operation types stay queued but never appear in the feed.
                it.operationType in listOf("text_post", "photo_post", "voice_note")
            }
            
            // With no queued posts or voice notes, the list is left as it is, so pending items
            // already shown stay until a later merge replaces them.
            if (filteredPending.isEmpty()) return

            val pendingItems = filteredPending.mapNotNull { op ->
                try {
                    val obj = (jsonParser.parseToJsonElement(op.payload) as? JsonObject)
                    // "content" wins over "text_content". A payload that is not a JSON object
                    // gives null text, but the item is still built.
                    val textContent = (obj?.get("content") as? JsonPrimitive)?.content ?: (obj?.get("text_content") as? JsonPrimitive)?.content

                    // "text_post" has no branch of its own and falls to PHOTO_POST.
                    val typeStr = when (op.operationType) {
                        "voice_note" -> FeedItemType.VOICE_NOTE
                        "photo_post" -> FeedItemType.PHOTO_POST
                        else -> FeedItemType.PHOTO_POST
                    }

                    FeedItem(
                        itemType = typeStr,
                        id = op.id.hashCode(),
                        photos = emptyList(),
                        clubupCount = 0,
                        assCount = 0,
                        hasClubup = false,
                        hasAss = false,
                        recentReactors = emptyList(),
                        commentCount = 0,
                        voiceNotes = emptyList(),
                        textContent = textContent,
                        latitude = op.latitude,
                        longitude = op.longitude,
                        locationName = op.locationName,
                        timestamp = Instant.ofEpochMilli(op.createdAt).atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                        userId = getCurrentUserId() ?: 0,
                        isPending = true
                    )
                } catch (e: Exception) {
                    // A payload that is not valid JSON drops only that operation. The others are
                    // still shown.
                    null
                }
            }

            // If every payload failed to parse, the shown list is not touched.
            if (pendingItems.isNotEmpty()) {
                // Earlier pending items are dropped and replaced by this batch. Server items keep
                // their order behind them.
                val currentNonPending = _items.value.filter { !it.isPending }
                _items.value = pendingItems + currentNonPending
            }
        } catch (e: Exception) {}
    }

}
