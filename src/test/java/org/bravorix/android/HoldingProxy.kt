package org.bravorix.android

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stands between the app and the backend stand-in: passes each request on, but holds the answer to one
 * whose path contains [held] (and whose method is [method], where given) until [release], so that an
 * earlier request is answered after a later one.
 */
class HoldingProxy(private val held: String, private val method: String? = null) {
    private val stand = System.getProperty("bravorix.api.url")!!
    private val released = CountDownLatch(1)
    private val http = OkHttpClient()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val forwarded = Request.Builder().url(stand.toHttpUrl().resolve(request.path!!)!!)
                    .method(request.method!!, request.body.readByteArray().takeIf { request.method != "GET" }?.toRequestBody(request.getHeader("Content-Type")?.toMediaTypeOrNull()))
                    .apply { request.getHeader("Authorization")?.let { header("Authorization", it) } }
                    .build()
                val answer = http.newCall(forwarded).execute().use { MockResponse().setResponseCode(it.code).setBody(it.body!!.string()) }
                if (held in request.path!! && (method == null || request.method == method)) {
                    holding = true
                    released.await(10, TimeUnit.SECONDS)
                }
                return answer
            }
        }
    }

    /** Whether the held request has reached the proxy. */
    @Volatile var holding = false
        private set

    /** The proxy's API base URL. */
    val url: String = server.url("/api/").toString()

    fun release() = released.countDown()

    /** Runs [block] with the app's base-URL setting at the proxy, then restores it and stops the proxy. */
    fun <T> serving(block: () -> T): T {
        System.setProperty("bravorix.api.url", url)
        try {
            return block()
        } finally {
            System.setProperty("bravorix.api.url", stand)
            release()
            server.shutdown()
        }
    }
}
