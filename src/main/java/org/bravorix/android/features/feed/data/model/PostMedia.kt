/*
 * Holds one photo or video entry with its URL, optional thumbnail, duration and pixel size, and a
 * position that defaults to 0.
 */
package org.bravorix.android.features.feed.data.model

data class PostMedia(
    val url:          String,
    val type:         String,    // "photo" | "video"
    val thumbnailUrl: String? = null,
    val durationS:    Int?    = null,
    val width:        Int?    = null,
    val height:       Int?    = null,
    val position:     Int     = 0,
) {
    /**
     * Both checks compare type exactly, so any other value or different casing makes both false.
     */
    val isVideo: Boolean get() = type == "video"
    val isPhoto: Boolean get() = type == "photo"
}
