package org.bravorix.android.core.network

/**
 * Where the backend API lives. ApiService paths, the AI chat stream and the full URLs built in the
 * repositories are all relative to [baseUrl], which ends with a slash.
 */
object ApiConfig {
    /** The system property `bravorix.api.url` when set, else the local backend on port 8787. */
    val baseUrl: String
        get() = System.getProperty("bravorix.api.url") ?: "http://127.0.0.1:8787/api/"
}
