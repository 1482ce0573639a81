/*
 * Shows another member's last 7 days and recent rides, below a top bar whose back arrow calls
 * onNavigateBack. The body is a loading view, an error line, or two cards, chosen in that order.
 * Distance, trend, elevation and time come from the view model's getter methods. Only the ride
 * count is read from the summary directly. Recent rides are drawn by RecentRidesContent, which
 * receives the summary's State object itself rather than its current value.
 */
package org.bravorix.android.features.athlete.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.glass.GlassTopAppBar

/**
 * Another member's last 7 days and recent rides.
 */
@Composable
fun MemberProfileScreen(
    onNavigateBack: () -> Unit,
    viewModel: MemberProfileViewModel = hiltViewModel(),
) {
    // Keeps the State object so it can be passed to RecentRidesContent. The line below reads its
    // value through delegation for local use.
    val summaryState = viewModel.summary.collectAsState()
    val summary by summaryState
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()

    Column(Modifier.fillMaxSize()) {
        GlassTopAppBar(
            title = { Text("Member Profile") },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
        )
        when {
            // Loading wins even when a summary is already present, so a reload hides the cards.
            isLoading -> LoadingView()
            // With no summary and loading finished, the error text is shown in the error color. It
            // is empty when there is no error.
            summary == null -> Text(error ?: "", Modifier.padding(GlassTokens.spaceMd), color = MaterialTheme.colorScheme.error)
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(GlassTokens.spaceMd),
                verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceMd),
            ) {
                GlassCard {
                    Column {
                        Text("Last 7 Days", style = MaterialTheme.typography.titleSmall)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // These getters run during composition. They are called again whenever
                            // the summary, loading or error state read above changes.
                            Text("${viewModel.getDistanceKm()} km", style = MaterialTheme.typography.titleLarge)
                            Text(viewModel.getTrendLabel(), style = MaterialTheme.typography.titleMedium)
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // The safe call is still needed because the delegated summary is not
                            // smart-cast by the branch above.
                            Text("${summary?.last7RideCount ?: 0} rides")
                            Text(viewModel.getElevationFormatted())
                            Text(viewModel.getTimeFormatted())
                        }
                    }
                }
                // Passes the State and the current color scheme, so the rides card reads the
                // summary through State itself instead of receiving a plain value.
                GlassCard { RecentRidesContent(summaryState, MaterialTheme.colorScheme) }
            }
        }
    }
}
