/*
 * Builds a full ride story, with its items and summary, from a JSON object, and fills in defaults
 * for missing fields instead of failing.
 */
package org.bravorix.android.features.feed.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull

/** Full ride story with its items and summary. */
data class RideStoryDetail(
    val rideStoryId: Int,
    val rideId:      Int,
    val title:       String,
    val coverImageUrl: String?,
    val itemCount:   Int,
    val publishedAt: String?,
    val items:       List<RideStoryItem>,
    val summary:     RideStorySummary,
) {
    companion object {
        /**
         * Missing numbers become 0 and a missing title becomes empty. The items list keeps only
         * array elements that are JSON objects, so itemCount, read from item_count, can differ
         * from items.size. A missing summary becomes one built from 0, three nulls and an empty
         * list.
         */
        fun fromJson(json: JsonObject): RideStoryDetail = RideStoryDetail(
            rideStoryId = json.intOrNull("ride_story_id") ?: 0,
            rideId      = json.intOrNull("ride_id") ?: 0,
            title       = json.stringOrNull("title") ?: "",
            coverImageUrl = json.stringOrNull("cover_image_url"),
            itemCount   = json.intOrNull("item_count") ?: 0,
            publishedAt = json.stringOrNull("published_at"),
            items = json.arrayOrNull("items")
                ?.mapNotNull { e -> (e as? JsonObject)?.let(RideStoryItem::fromJson) }
                ?: emptyList(),
            summary = json.objectOrNull("summary")?.let(RideStorySummary::fromJson)
                ?: RideStorySummary(0, null, null, null, emptyList()),
        )
    }
}
