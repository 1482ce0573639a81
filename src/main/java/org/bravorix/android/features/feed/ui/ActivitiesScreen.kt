/*
 * Renders the list of synced activities held by a view model and picks between loading, error,
 * empty and list states. When the user scrolls near the bottom, it pages in more items. Each item
 * is drawn as a card whose stats row depends on the sport type. ActivitiesScreen collects the view
 * model's state flows and passes each FeedItem to ActivityListCard. ActivityListCard asks
 * activityCardStats for value/label pairs and draws each one with CompactStat. Tapping a card
 * passes the item's id to onActivityClick.
 */
package org.bravorix.android.features.feed.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.bravorix.android.core.util.DateFormatter
import org.bravorix.android.core.util.DistanceFormatter
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.feed.data.model.FeedItemType
import org.bravorix.android.ui.components.EmptyStateView
import org.bravorix.android.ui.components.ErrorView
import org.bravorix.android.ui.components.LoadingView
import org.bravorix.android.ui.theme.accent

@Composable
fun ActivitiesScreen(
    viewModel: ActivitiesViewModel = hiltViewModel(),
    onActivityClick: (Int) -> Unit = {}
) {
    // Each collectAsState subscribes to a view model flow, and the screen recomposes whenever any
    // of them emits.
    val activities by viewModel.activities.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()
    val error by viewModel.error.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        // Branch order matters: loading and error replace the list only while no activities are
        // present. A reload or a failed refresh with, say, 20 cached items falls through to the
        // list branch and keeps showing them.
        when {
            isLoading && activities.isEmpty() -> LoadingView("Loading activities...")
            // The branch condition has already checked error for null. A delegated local cannot be
            // smart cast, so the value is unwrapped with !!. Retry calls loadActivities again.
            error != null && activities.isEmpty() -> ErrorView(error!!, onRetry = { viewModel.loadActivities() })
            // Reached only when nothing is loading and there is no error, yet the list is empty.
            activities.isEmpty() -> EmptyStateView(title = "No activities", subtitle = "Sync Strava to see your activities.")
            else -> {
                // Trigger loadMore when scrolling near bottom
                val listState = rememberLazyListState()
                // derivedStateOf turns many scroll frames into a single boolean that changes only
                // when it flips. Reading activities inside it goes through the state delegate, so
                // list growth is tracked as well. Example: with 20 items the threshold is index
                // 17, so the value becomes true once item 17, 18 or 19 is the last one visible.
                val shouldLoadMore = remember {
                    derivedStateOf {
                        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                        lastVisible != null && lastVisible.index >= activities.size - 3
                    }
                }
                // Keyed on the boolean, so the effect restarts only when it changes. This means
                // loadMore is called once each time the value turns true, not on every scroll
                // frame. After a page appends items, the threshold moves (40 items gives index
                // 37), the value drops to false, and it can trigger again later.
                LaunchedEffect(shouldLoadMore.value) {
                    if (shouldLoadMore.value) viewModel.loadMore()
                }

                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Keying by id keeps item state and scroll position attached to the right
                    // activity as pages are appended. LazyColumn does not accept duplicate keys,
                    // so ids must be unique within the list.
                    items(activities, key = { it.id }) { activity ->
                        ActivityListCard(
                            activity = activity,
                            onClick = { onActivityClick(activity.id) }
                        )
                    }

                    // The spinner footer is added as one extra item after the activities, at index
                    // activities.size. While it is visible that index is above the threshold, so
                    // shouldLoadMore stays true until the page arrives.
                    if (isLoadingMore) {
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ActivityListCard(
    activity: FeedItem,
    onClick: () -> Unit
) {
    // Padding is applied before clickable, so the 12dp horizontal margin lies outside the touch
    // area and only the card itself responds to taps.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // Header: Icon + Title + Date
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Activity type icon
            Surface(
                modifier = Modifier.size(40.dp),
                shape = RoundedCornerShape(10.dp),
                color = accent.copy(alpha = 0.1f)
            ) {
                ActivityIcon(item = activity)
            }

            Spacer(Modifier.width(12.dp))

            Column(modifier = Modifier.weight(1f)) {
                // A null name falls back to the generic "Activity" title.
                Text(
                    text = activity.name ?: "Activity",
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleSmall
                )
                // The date line is left out entirely when timestamp is null. Otherwise the string
                // is parsed as ISO and then reformatted for display.
                activity.timestamp?.let {
                    Text(
                        text = DateFormatter.formatDate(DateFormatter.parseIso(it)),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // The chevron is decorative, and its null contentDescription keeps screen readers from
            // announcing it.
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.outline
            )
        }

        // Key metrics row (based on activity type)
        if (activity.itemType == FeedItemType.ACTIVITY) {
            // Only items of type ACTIVITY get a metrics row. Other feed item types show just the
            // header and, if present, the location.
            val stats = activityCardStats(activity)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 12.dp)
                    .height(40.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A divider is drawn before every stat except the first, so n stats get n-1
                // dividers; four stats give three. Each Pair is destructured into value and label.
                stats.forEachIndexed { index, (value, label) ->
                    if (index > 0) {
                        VerticalDivider(
                            modifier = Modifier.height(24.dp),
                            color = MaterialTheme.colorScheme.outlineVariant
                        )
                    }
                    CompactStat(value = value, label = label)
                }
            }
        }

        // Location (if available)
        activity.locationString?.let { location ->
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = MaterialTheme.colorScheme.outline
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = location,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // This spacer adds bottom spacing only when a location row is shown.
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Draws one metric as its value stacked over a muted label, centered horizontally.
 */
@Composable
private fun CompactStat(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = label,
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Maps the sport type to between one and four value/label pairs. The if/else chain is checked in
 * order and the first matching category wins, so a type in two lists uses the earlier branch.
 */
private fun activityCardStats(activity: FeedItem): List<Pair<String, String>> {
    // Lowercasing makes the match case-insensitive, so "VirtualRide" matches "virtualride". A null
    // type becomes an empty string that matches no list and ends in the final else branch.
    val type = activity.type?.lowercase() ?: ""
    val isCycling = type in listOf("ride", "virtualride", "mountainbikeride", "ebikeride")
    val isRunning = type in listOf("run", "virtualrun", "trailrun")
    val isSwimming = type == "swim"
    val isWalkHike = type in listOf("walk", "hike")

    // This flag also covers the earlier categories, but those are caught first. It only decides
    // anything for the extra sports listed here.
    val isDistanceBased = isCycling || isRunning || isSwimming || isWalkHike ||
            type in listOf("nordicski", "alpineski", "backcountryski", "rowing",
                "kayaking", "kitesurf", "skateboard", "snowboard", "surfing",
                "inlineskate", "canoeing")

    val stats = mutableListOf<Pair<String, String>>()

    if (isCycling) {
        stats.add(DistanceFormatter.formatKm(activity.distance) to "Distance")
        stats.add(DateFormatter.formatMovingTime(activity.movingTime) to "Time")
        stats.add(DistanceFormatter.formatElevation(activity.totalElevationGain) to "Elev")
        // TSS is preferred over power. Power appears only when TSS is null or not positive and
        // watts are present. Example: tss = 0 with averageWatts = 180 shows Power, and tss = 65
        // shows TSS.
        if (activity.tss != null && activity.tss > 0) {
            stats.add(DistanceFormatter.formatTss(activity.tss) to "TSS")
        } else if (activity.averageWatts != null) {
            stats.add(DistanceFormatter.formatPower(activity.averageWatts) to "Power")
        }
    } else if (isRunning) {
        stats.add(DistanceFormatter.formatKm(activity.distance) to "Distance")
        stats.add(DateFormatter.formatMovingTime(activity.movingTime) to "Time")
        // Pace is derived from averageSpeed rather than from distance and moving time.
        stats.add(DistanceFormatter.formatPace(activity.averageSpeed) to "Pace")
        // Heart rate is added only when it is present and positive, so a run shows three or four
        // stats.
        if (activity.averageHeartrate != null && activity.averageHeartrate > 0) {
            stats.add(DistanceFormatter.formatHeartRate(activity.averageHeartrate) to "HR")
        }
    } else if (isSwimming) {
        stats.add(DistanceFormatter.formatKm(activity.distance) to "Distance")
        stats.add(DateFormatter.formatMovingTime(activity.movingTime) to "Time")
        // Swims use their own pace formatter instead of formatPace.
        stats.add(DistanceFormatter.formatSwimPace(activity.averageSpeed) to "Pace")
        // Calories are added only when present and positive.
        if (activity.calories != null && activity.calories > 0) {
            stats.add(DistanceFormatter.formatCalories(activity.calories) to "Calories")
        }
    } else if (isWalkHike) {
        stats.add(DistanceFormatter.formatKm(activity.distance) to "Distance")
        stats.add(DateFormatter.formatMovingTime(activity.movingTime) to "Time")
        // Walks and hikes share the cycling layout of distance, time and elevation, but add
        // calories as the optional fourth stat.
        stats.add(DistanceFormatter.formatElevation(activity.totalElevationGain) to "Elev")
        if (activity.calories != null && activity.calories > 0) {
            stats.add(DistanceFormatter.formatCalories(activity.calories) to "Calories")
        }
    } else if (isDistanceBased) {
        // These other distance sports always get exactly three stats and no optional fourth.
        stats.add(DistanceFormatter.formatKm(activity.distance) to "Distance")
        stats.add(DateFormatter.formatMovingTime(activity.movingTime) to "Time")
        stats.add(DistanceFormatter.formatElevation(activity.totalElevationGain) to "Elev")
    } else {
        // Sports without distance, including a null or unknown type, always show time. Calories
        // and average heart rate follow only when positive, giving one to three stats.
        stats.add(DateFormatter.formatMovingTime(activity.movingTime) to "Time")
        if (activity.calories != null && activity.calories > 0) {
            stats.add(DistanceFormatter.formatCalories(activity.calories) to "Calories")
        }
        if (activity.averageHeartrate != null && activity.averageHeartrate > 0) {
            stats.add(DistanceFormatter.formatHeartRate(activity.averageHeartrate) to "Avg HR")
        }
    }

    return stats
}
