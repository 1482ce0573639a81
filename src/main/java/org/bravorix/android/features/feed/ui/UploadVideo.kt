package org.bravorix.android.features.feed.ui

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Upload a video to the given upload URL using PUT with the raw file bytes.
 *
 * Uses an OkHttpClient with extended timeouts for large video files:
 * - connectTimeout: 60s
 * - writeTimeout: 120s
 * - readTimeout: 60s
 */
fun uploadVideo(uploadUrl: String, videoBytes: ByteArray) {
    // A new client is built on every call, so connections are not reused between uploads.
    val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val request = Request.Builder()
        .url(uploadUrl)
        .put(videoBytes.toRequestBody("video/mp4".toMediaType()))
        .build()

    // execute() blocks the calling thread, so call this off the main thread.
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw Exception("Upload failed: ${response.code}")
        }
    }
}
