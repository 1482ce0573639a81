/*
 * Checks BlogViewModel's article list, search and detail loading against the backend's three
 * articles. Each test gets a signed-in app and a view model whose first load has already finished.
 */
package org.bravorix.android.features.blog

import org.bravorix.android.awaitUntil
import org.bravorix.android.features.athlete.TestApp
import org.bravorix.android.features.blog.ui.BlogViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlogTest {
    private val app = TestApp().apply { signIn() }
    private val vm = app.viewModel<BlogViewModel>().also { vm -> awaitUntil { !vm.isLoading.value } }

    @Test
    fun articlesAreListedNewestFirstAndSearched() {
        assertEquals("Why easy days matter", vm.articles.value.first().title)
        // Search ignores case: "FUEL" is expected to match one article.
        vm.setSearchQuery("FUEL")
        awaitUntil { vm.articles.value.size == 1 }
        assertEquals("Alex Rider", vm.articles.value.single().authorName)
    }

    @Test
    fun searchWithNoMatchShowsNoArticles() {
        vm.setSearchQuery("no such words")
        awaitUntil { vm.articles.value.isEmpty() }
        // A blank query acts as no filter and brings back all three articles.
        vm.setSearchQuery(" ")
        awaitUntil { vm.articles.value.size == 3 }
    }

    @Test
    fun articleDetailCarriesItsContent() {
        val slug = vm.articles.value.first { it.title == "Pacing a long climb" }.slug
        vm.loadArticleDetail(slug)
        awaitUntil { vm.selectedArticle.value != null }
        // The list's slug is used to load the detail, which carries the full content text.
        assertTrue(vm.selectedArticle.value!!.content!!.startsWith("Start the climb below threshold"))
    }

    @Test
    fun unknownArticleReportsAnError() {
        vm.loadArticleDetail("no-such-article")
        awaitUntil { vm.error.value != null }
        // A failed detail load sets the error and leaves the selection null.
        assertNull(vm.selectedArticle.value)
    }
}
