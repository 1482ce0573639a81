package org.bravorix.android.features.messenger.data

/** One GIF search hit: the full GIF, its thumbnail, a title and the size in pixels. */
data class GifResult(
    val gifUrl: String,
    val thumbUrl: String,
    val title: String,
    val width: Int,
    val height: Int,
)
