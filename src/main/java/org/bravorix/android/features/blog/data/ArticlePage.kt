/*
 * Holds one fetched page of articles with its paging position.
 */
package org.bravorix.android.features.blog.data

data class ArticlePage(
    val articles: List<Article>,
    val totalPages: Int,
    val currentPage: Int,
)
