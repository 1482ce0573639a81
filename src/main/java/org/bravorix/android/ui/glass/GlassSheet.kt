package org.bravorix.android.ui.glass

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * Bottom sheet on thick glass. A swipe, a scrim tap or Back only asks [onDismiss]: the sheet
 * stays open until the caller stops showing it, so a caller may refuse the dismissal.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GlassSheet(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = glassColors()
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value ->
            if (value == SheetValue.Hidden) {
                currentOnDismiss()
                false
            } else {
                true
            }
        },
    )
    ModalBottomSheet(
        onDismissRequest = { currentOnDismiss() },
        sheetState = sheetState,
        containerColor = colors.glassFillThick,
        contentColor = colors.onGlass,
        content = content,
    )
}
