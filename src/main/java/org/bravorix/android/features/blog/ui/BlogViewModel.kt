/*
 * Holds the blog screen's state: a paged article list fetched from the repository, a text filter
 * over it, loading flags, an error message and one selected article. Loaded pages accumulate in a
 * private list, and the exposed list is recomputed whenever that list or the query changes.
 * loadArticles runs on creation and restarts from page 1, loadMore appends later pages, and
 * loadArticleDetail fetches one article by slug.
 */
package org.bravorix.android.features.blog.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.bravorix.android.features.blog.data.Article
import org.bravorix.android.features.blog.data.BlogRepository

@HiltViewModel
class BlogViewModel @Inject constructor(
    private val repository: BlogRepository
) : ViewModel() {

    private val _allArticles = MutableStateFlow<List<Article>>(emptyList())
    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /**
     * Eagerly starts collecting at creation, so the value stays current even with no subscribers.
     */
    val articles: StateFlow<List<Article>> = kotlinx.coroutines.flow.combine(
        _allArticles,
        _searchQuery
    ) { list, query ->
        if (query.isNotBlank()) {
            // Matching ignores case on title, summary or author, and a null summary or author
            // counts as no match, e.g. "kot" matches the title "Kotlin tips".
            list.filter { it.title.contains(query, ignoreCase = true) || it.summary?.contains(query, ignoreCase = true) == true || it.authorName?.contains(query, ignoreCase = true) == true }
        } else {
            list
        }
    }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, emptyList())
    
    /**
     * Starts true because init triggers a load at once.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading = _isLoading.asStateFlow()
    
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore = _isLoadingMore.asStateFlow()
    
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    
    private val _selectedArticle = MutableStateFlow<Article?>(null)
    val selectedArticle = _selectedArticle.asStateFlow()
    
    /**
     * Both counters are taken from the server's reply, not counted locally; totalPages of 1 blocks
     * loadMore until a load succeeds.
     */
    private var currentPage = 1
    private var totalPages = 1

    init {
        loadArticles()
    }

    fun loadArticles() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            currentPage = 1
            repository.getArticles(page = 1)
                .onSuccess { result ->
                    _allArticles.value = result.articles
                    totalPages = result.totalPages
                    currentPage = result.currentPage
                }
                .onFailure { _error.value = it.message }
            _isLoading.value = false
        }
    }

    fun loadMore() {
        // Allows one page request at a time and stops at the last page, e.g. currentPage 3 of
        // totalPages 3 returns here.
        if (_isLoadingMore.value || currentPage >= totalPages) return
        
        viewModelScope.launch {
            _isLoadingMore.value = true
            val nextPage = currentPage + 1
            repository.getArticles(page = nextPage)
                .onSuccess { result ->
                    _allArticles.value = _allArticles.value + result.articles
                    totalPages = result.totalPages
                    currentPage = result.currentPage
                }
                .onFailure { _error.value = it.message }
            _isLoadingMore.value = false
        }
    }

    fun loadArticleDetail(slug: String) {
        viewModelScope.launch {
            // On failure the previously selected article stays in place.
            repository.getArticle(slug)
                .onSuccess { _selectedArticle.value = it }
                .onFailure { _error.value = it.message }
        }
    }
}
