package org.bravorix.android.features.feed.data.model

/** Kind of feed item; unknown values fall back to [ACTIVITY]. */
enum class FeedItemType(val value: String) {
    ACTIVITY("activity"),
    VOICE_NOTE("voice_note"),
    PHOTO_POST("photo_post"),
    RIDE_STORY("ride_story"),
    VIDEO_POST("video_post");

    companion object {
        /**
         * A null or unrecognised value matches no entry, so it yields ACTIVITY.
         */
        fun from(value: String?): FeedItemType = entries.firstOrNull { it.value == value } ?: ACTIVITY
    }
}
