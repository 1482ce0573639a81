/*
 * Starts loading the article for the given slug and renders whatever the BlogViewModel holds. The
 * view model's selectedArticle may still hold a different article, so the body is shown only when
 * its slug matches. Otherwise the screen shows an error view with a retry, or a loading view. The
 * article's content is turned from HTML into styled text.
 */
package org.bravorix.android.features.blog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import org.bravorix.android.ui.components.ErrorView
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.glass.GlassTopAppBar

/**
 * One article, loaded by its slug; the content is HTML.
 */
@Composable
fun ArticleDetailScreen(
    slug: String,
    onBack: () -> Unit,
    viewModel: BlogViewModel = hiltViewModel(),
) {
    // Keyed on slug: the load runs on first composition and again only when the slug changes, not
    // on every recomposition.
    LaunchedEffect(slug) { viewModel.loadArticleDetail(slug) }
    val article by viewModel.selectedArticle.collectAsState()
    val error by viewModel.error.collectAsState()

    Column(Modifier.fillMaxSize()) {
        GlassTopAppBar(
            title = { Text(article?.title ?: "", maxLines = 1) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            },
        )
        // A previously selected article with another slug counts as not loaded, so the old body
        // never appears under the new route.
        val current = article?.takeIf { it.slug == slug }
        when {
            current != null -> Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GlassTokens.spaceMd),
                verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm),
            ) {
                // The cover appears only when a URL is present. It is cropped to fill the full
                // width at 200dp high.
                current.coverImageUrl?.let {
                    AsyncImage(it, null, Modifier.fillMaxWidth().height(200.dp), contentScale = ContentScale.Crop)
                }
                Text(current.title, style = MaterialTheme.typography.headlineSmall)
                // take(10) keeps the first ten characters of publishedAt, which is the date part
                // of an ISO-8601 timestamp. Author and date are joined with a dot, and the line is
                // left out when both are null.
                listOfNotNull(current.authorName, current.publishedAt?.take(10)).takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString(" · "), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Falls back from content to summary and then to an empty string. fromHtml renders
                // tags as styles instead of showing them as text.
                Text(AnnotatedString.fromHtml(current.content ?: current.summary ?: ""), style = MaterialTheme.typography.bodyLarge)
            }
            // A matching article wins over an error. Retry repeats the load for the same slug.
            error != null -> ErrorView(message = error ?: "", onRetry = { viewModel.loadArticleDetail(slug) })
            else -> LoadingView()
        }
    }
}
