/*
 * Shows a horizontal strip of status pills for the tool calls in progress. ToolCallPills lays out
 * the list in a lazy row keyed by call id. Each ToolCallPill picks its colors and a leading
 * spinner, check or cross from isComplete and success, and getToolDisplayName turns the raw tool
 * name into a label. Each pill keeps its own visibility flag, which a coroutine clears two seconds
 * after the call completes, so a finished call fades out while it is still in the list.
 */
package org.bravorix.android.features.aicoach.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.bravorix.android.features.aicoach.data.model.ToolCallInfo
import org.bravorix.android.ui.theme.accent
import org.bravorix.android.ui.theme.success

/**
 * Display active tool calls as horizontal pills.
 * Shows tool name with spinner during execution, checkmark or error on completion.
 */
@Composable
fun ToolCallPills(
    activeToolCalls: List<ToolCallInfo>,
    modifier: Modifier = Modifier
) {
    // An empty list emits nothing, so no padding or row height is taken.
    if (activeToolCalls.isEmpty()) return

    LazyRow(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keying by id keeps each pill's remembered visibility and pending timer with the same
        // call when the list changes order or grows. LazyRow rejects duplicate keys, so ids must
        // be unique within the list.
        items(
            items = activeToolCalls,
            key = { it.id }
        ) { toolCall ->
            ToolCallPill(toolCall = toolCall)
        }
    }
}

/**
 * A single tool call pill with animated state transitions.
 *
 * States:
 * - Running: Spinner + tool name
 * - Success: Green checkmark + tool name
 * - Error: Red X + tool name
 *
 * Completed calls (success or error) fade out after 2s.
 */
@Composable
private fun ToolCallPill(toolCall: ToolCallInfo) {
    // This flag lives only while the item is composed. A pill that scrolls out of the lazy row and
    // back starts visible again and reruns its timer.
    var isVisible by remember { mutableStateOf(true) }

    // Auto-hide completed calls after 2 seconds
    LaunchedEffect(toolCall.isComplete) {
        if (toolCall.isComplete) {
            delay(2000)
            isVisible = false
        }
    }

    AnimatedVisibility(
        visible = isVisible,
        exit = fadeOut()
    ) {
        // Running and successful pills use a 10% alpha tint of accent or success. Failed pills use
        // errorContainer at full strength, with contentColor matched in each case.
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = when {
                toolCall.isComplete -> {
                    if (toolCall.success) success.copy(alpha = 0.1f)
                    else MaterialTheme.colorScheme.errorContainer
                }
                else -> accent.copy(alpha = 0.1f)
            },
            contentColor = when {
                toolCall.isComplete -> {
                    if (toolCall.success) success
                    else MaterialTheme.colorScheme.error
                }
                else -> accent
            }
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Branch order matters: a call that is not complete shows the spinner whatever its
                // success value, and success is checked only once the call has finished.
                when {
                    !toolCall.isComplete -> CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        strokeWidth = 2.dp
                    )
                    toolCall.success -> Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    else -> Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                }
                Text(
                    text = getToolDisplayName(toolCall.tool),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * Convert tool name to user-friendly display text.
 */
private fun getToolDisplayName(toolName: String): String {
    // Known tool names map to fixed labels. Any other name has its underscores turned into spaces,
    // only the first character upper-cased and an ellipsis added, so "get_sleep_data" becomes "Get
    // sleep data...".
    return when (toolName) {
        "get_training_goals" -> "Checking goals..."
        "get_athlete_profile" -> "Reading profile..."
        "get_recent_activities" -> "Loading activities..."
        "search_activities" -> "Searching activities..."
        "get_calendar_workouts" -> "Checking calendar..."
        "create_planned_workout" -> "Creating workout..."
        "update_planned_workout" -> "Updating workout..."
        "delete_planned_workout" -> "Deleting workout..."
        else -> "${toolName.replace("_", " ").replaceFirstChar { it.uppercase() }}..."
    }
}
