package org.bravorix.android.features.feed.ui

import androidx.compose.foundation.Image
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.core.util.DateFormatter
import org.bravorix.android.core.util.DistanceFormatter
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.profile.ui.ProfileViewModel
import org.bravorix.android.ui.components.ErrorView
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.glass.GlassTokens
import org.bravorix.android.ui.theme.assColor
import org.bravorix.android.ui.theme.clubUpColor

/** One activity: stats, zone charts, reactions and comments. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityDetailScreen(
    activityId: Int,
    onBack: () -> Unit,
    viewModel: ActivityDetailViewModel = hiltViewModel(),
    profileViewModel: ProfileViewModel = hiltViewModel(),
) {
    val currentUser by profileViewModel.user.collectAsState()
    val activity by viewModel.activity.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val comments by viewModel.comments.collectAsState()
    val isLoadingComments by viewModel.isLoadingComments.collectAsState()
    val powerZones by viewModel.powerZonesChart.collectAsState()
    val hrZones by viewModel.hrZonesChart.collectAsState()

    LaunchedEffect(activityId) { viewModel.loadActivity(activityId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(activity?.name ?: "Activity") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        val act = activity
        when {
            isLoading && act == null -> LoadingView("Loading activity...", Modifier.padding(padding))
            act == null -> ErrorView(
                message = error ?: "Activity not found",
                onRetry = { viewModel.loadActivity(activityId) },
                modifier = Modifier.padding(padding),
            )
            else -> Column(
                modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                    .padding(GlassTokens.spaceMd),
                verticalArrangement = Arrangement.spacedBy(GlassTokens.spaceSm),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ActivityIcon(act)
                    Column {
                        Text(act.userFullName, fontWeight = FontWeight.SemiBold)
                        Text(
                            DateFormatter.formatDateTime(DateFormatter.parseIso(act.timestamp)),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                }
                ActivityStats(act)
                act.aiComment?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                powerZones?.let { Image(it.asImageBitmap(), "Power zones", Modifier.fillMaxWidth()) }
                hrZones?.let { Image(it.asImageBitmap(), "Heart rate zones", Modifier.fillMaxWidth()) }
                Row {
                    TextButton(onClick = { viewModel.toggleReaction("clubup") }) {
                        Text("\u26A1 ${act.clubupCount}", color = if (act.hasClubup) clubUpColor else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    TextButton(onClick = { viewModel.toggleReaction("ass") }) {
                        Text("\uD83C\uDF51 ${act.assCount}", color = if (act.hasAss) assColor else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                HorizontalDivider()
                Text("Comments (${act.commentCount})", style = MaterialTheme.typography.titleSmall)
                CommentList(comments, isLoadingComments, currentUser?.id, viewModel::createComment, viewModel::deleteComment)
            }
        }
    }
}

@Composable
private fun ActivityStats(act: FeedItem) {
    val stats = listOfNotNull(
        "Distance" to DistanceFormatter.formatKm(act.distance),
        "Time" to DateFormatter.formatMovingTime(act.movingTime),
        "Elevation" to DistanceFormatter.formatElevation(act.totalElevationGain),
        act.averageWatts?.let { "Power" to DistanceFormatter.formatPower(it) },
        act.averageHeartrate?.let { "Heart rate" to DistanceFormatter.formatHeartRate(it) },
        act.calories?.let { "Calories" to DistanceFormatter.formatCalories(it) },
    )
    stats.chunked(3).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            row.forEach { (label, value) ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(value, fontWeight = FontWeight.SemiBold)
                    Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                }
            }
        }
    }
}
