/*
 * Draws a draft's action button content as an icon, a 4dp gap and a label, both picked from the
 * draft's action string; the RowScope receiver means it must be invoked inside a Row-based content
 * lambda.
 */
package org.bravorix.android.features.aicoach.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.bravorix.android.features.aicoach.data.model.WorkoutDraft

internal class DraftActionButtonContent(private val draft: WorkoutDraft) {
    @Composable
    operator fun RowScope.invoke() {
        // "delete" gets the delete icon, while "update" and any other value get the check icon;
        // screen readers skip the icon and read the label instead.
        Icon(
            imageVector = when (draft.action) {
                "delete" -> Icons.Outlined.DeleteOutline
                "update" -> Icons.Outlined.Check
                else -> Icons.Outlined.Check
            },
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(4.dp))
        // Values other than "delete" or "update" read "Approve", so a new action needs a branch in
        // both whens.
        Text(
            when (draft.action) {
                "delete" -> "Delete"
                "update" -> "Update"
                else -> "Approve"
            },
        )
    }
}
