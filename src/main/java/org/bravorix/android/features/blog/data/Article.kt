/*
 * Builds an Article from one JSON object, substituting 0 or empty strings for a missing id, title
 * or slug and leaving every other absent field null.
 */
package org.bravorix.android.features.blog.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.objectOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * Blog article; normalizes field aliases from server responses:
 * `excerpt`/`summary`, `featured_image`/`cover_image_url`,
 * `author.id`/`author_id`, or a nested `author` object for the name.
 */
data class Article(
    val id: Int,
    val title: String,
    val slug: String,
    val content: String?,
    val summary: String?,
    val coverImageUrl: String?,
    val authorName: String?,
    val authorId: Int?,
    val status: String?,
    val createdAt: String?,
    val publishedAt: String?,
    val readTimeMin: Int?,
) {
    companion object {
        fun fromJson(json: JsonObject): Article {
            // Extract author name from nested object or flat fields
            val authorObj = json.objectOrNull("author")
            // A present author object decides the name even when it is empty: with no first or
            // last name the text trims to "" and ifEmpty gives null, so author_name is then
            // ignored. First name "Ana" alone gives "Ana " trimmed to "Ana".
            val authorName = if (authorObj != null) {
                "${authorObj.stringOrNull("first_name").orEmpty()} ${authorObj.stringOrNull("last_name").orEmpty()}".trim().ifEmpty { null }
            } else {
                json.stringOrNull("author_name")
            }

            // author_id is used both when there is no author object and when that object has no
            // id.
            val authorId = authorObj?.intOrNull("id")
                ?: json.intOrNull("author_id")

            return Article(
                id = json.intOrNull("id") ?: 0,
                title = json.stringOrNull("title") ?: "",
                slug = json.stringOrNull("slug") ?: "",
                content = json.stringOrNull("content"),
                // "excerpt" first, falling back to "summary"
                summary = json.stringOrNull("excerpt") ?: json.stringOrNull("summary"),
                // "featured_image" first, falling back to "cover_image_url"
                coverImageUrl = json.stringOrNull("featured_image") ?: json.stringOrNull("cover_image_url"),
                authorName = authorName,
                authorId = authorId,
                status = json.stringOrNull("status"),
                createdAt = json.stringOrNull("created_at"),
                publishedAt = json.stringOrNull("published_at"),
                readTimeMin = json.intOrNull("read_time_min"),
            )
        }
    }
}
