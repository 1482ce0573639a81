/*
 * Warms Coil's cache with every image URL found in the locally stored feed, but only when the
 * active network uses Wi-Fi. Each cached row's JSON is parsed into a `FeedItem`. Its item, cover,
 * profile, photo and media URLs are gathered into a set, so a URL shared by several items is
 * requested once. Each URL is then handed to the image loader without waiting for the download.
 */
package org.bravorix.android.core.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Size
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.bravorix.android.core.database.dao.FeedDao
import org.bravorix.android.features.feed.data.model.FeedItem

/**
 * Downloads cached feed images in the background when connected to Wi-Fi.
 */
@Singleton
class ImagePrefetchService @Inject constructor(
    private val feedDao: FeedDao,
    private val imageLoader: ImageLoader,
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "ImagePrefetch"
    }

    /**
     * Downloads all image URLs from the cached feed into Coil's disk cache.
     * Only runs on Wi-Fi networks.
     */
    suspend fun prefetchIfOnWifi() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // A missing active network or missing capabilities counts as not on Wi-Fi. Wi-Fi is tested
        // by transport, not by whether the network is unmetered.
        if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return // not on Wi-Fi — skip
        }

        val cachedItems = feedDao.getItems()
        val urls = mutableSetOf<String>()

        for (cached in cachedItems) {
            // A row that fails to parse is skipped silently, and the remaining rows are still
            // scanned.
            try {
                val item = FeedItem.fromJson(
                    Json.parseToJsonElement(cached.jsonData).jsonObject
                )
                item.imageUrl?.let { urls.add(it) }
                item.coverImageUrl?.let { urls.add(it) }
                item.userProfilePicture?.let { urls.add(it) }
                for (photo in item.photos) {
                    photo.displayUrl?.let { urls.add(it) }
                    photo.thumbnailUrl?.let { urls.add(it) }
                }
                for (media in item.media) {
                    // A media entry's main URL is taken only for photos, but its thumbnail is
                    // taken for every media type.
                    if (media.isPhoto) {
                        urls.add(media.url)
                    }
                    media.thumbnailUrl?.let { urls.add(it) }
                }
            } catch (_: Throwable) {}
        }

        // Nothing cached, or no URLs found, means nothing is logged or enqueued.
        if (urls.isEmpty()) return

        Log.d(TAG, "Prefetching ${urls.size} images on Wi-Fi")

        for (url in urls) {
            // Requests use the original size and bypass the memory cache. The images are fetched
            // in full without filling the in-memory cache, and caching is left to Coil's other
            // default policies. A failure to build or enqueue one request is ignored so the rest
            // still go out.
            try {
                // enqueue is non-suspend and submits to the image loader's internal
                // dispatcher, so it never blocks the calling coroutine.
                imageLoader.enqueue(
                    ImageRequest.Builder(context)
                        .data(url)
                        .size(Size.ORIGINAL)
                        .memoryCachePolicy(CachePolicy.DISABLED)
                        .build()
                )
            } catch (_: Throwable) {}
        }
    }
}
