/*
 * Builds an ActivityPhoto from a JSON object and picks which of its three URLs to show; a missing
 * id becomes 0 and other missing keys stay null.
 */
package org.bravorix.android.features.feed.data.model

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/** An activity photo. */
data class ActivityPhoto(
    val id: Int,
    val url100: String?,
    val url600: String?,
    val urlOriginal: String?,
    val caption: String?,
) {
    /**
     * Tries the 600 size, then the original, then the 100 size; null only if all three are null.
     */
    val displayUrl: String? get() = url600 ?: urlOriginal ?: url100
    val thumbnailUrl: String? get() = url100 ?: url600

    companion object {
        fun fromJson(json: JsonObject): ActivityPhoto = ActivityPhoto(
            id = json.intOrNull("id") ?: 0,
            url100 = json.stringOrNull("url_100"),
            url600 = json.stringOrNull("url_600"),
            urlOriginal = json.stringOrNull("url_original"),
            caption = json.stringOrNull("caption"),
        )
    }
}
