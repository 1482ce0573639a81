/*
 * Wraps the Material AlertDialog with glass styling: the thick glass fill, large rounded corners,
 * onGlass for the title and the secondary glass colour for the body. Dismissal and the buttons
 * pass straight through to AlertDialog.
 */
package org.bravorix.android.ui.glass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Alert dialog on thick glass, with the glass text colours.
 */
@Composable
fun GlassDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
) {
    val colors = glassColors()
    // A null dismissButton leaves the dialog with only the confirm button.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = RoundedCornerShape(GlassTokens.RadiusLarge),
        containerColor = colors.glassFillThick,
        titleContentColor = colors.onGlass,
        textContentColor = colors.onGlassSecondary,
    )
}
