/*
 * Fetches blog articles through ApiService and wraps every outcome in a Result: a non-success
 * response becomes ApiError.Http with its code and error body, and any exception during the call
 * or parsing becomes ApiError.Network.
 */
package org.bravorix.android.features.blog.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.intOrNull

@Singleton
class BlogRepository @Inject constructor(
    private val api: ApiService,
) {
    suspend fun getArticles(page: Int = 1, perPage: Int = 10): Result<ArticlePage> {
        return try {
            val res = api.getArticles(page, perPage)
            if (!res.isSuccessful) return Result.failure(ApiError.Http(res.code(), res.errorBody()?.string()))
            // A successful response with no body throws here, so it surfaces as ApiError.Network
            // rather than as an HTTP error.
            val json = res.body()!!
            val arr = json.arrayOrNull("articles")
            // Non-object entries are dropped, and a missing array yields an empty list.
            val articles = arr?.mapNotNull { (it as? JsonObject)?.let(Article::fromJson) } ?: emptyList()
            // Prefers pages over total_pages and assumes one page when both are absent.
            val totalPages = json.intOrNull("pages") ?: json.intOrNull("total_pages") ?: 1
            // Falls back to the requested page, so page=3 is echoed back when the server omits it.
            val currentPage = json.intOrNull("page") ?: page
            Result.success(ArticlePage(articles, totalPages, currentPage))
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }
    }

    suspend fun getArticle(slug: String): Result<Article> {
        return try {
            val res = api.getArticle(slug)
            if (!res.isSuccessful) return Result.failure(ApiError.Http(res.code(), res.errorBody()?.string()))
            val json = res.body()!!
            // Article may be wrapped in an "article" object or sent at top level
            val obj = (json["article"] as? JsonObject) ?: json
            Result.success(Article.fromJson(obj))
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }
    }
}
