/*
 * Draws a horizontal row of four labeled round buttons that start attaching a photo, voice clip,
 * GIF or location to one conversation. The class is itself a composable function value, so a
 * caller passes an instance wherever a composable lambda is expected, and invoking it draws the
 * row. Clicks act only through the injected launchers, view model and shared boolean states. Voice
 * and GIF flip states that hide this menu and show another panel, while photo and location go
 * through activity-result launchers that the caller owns. The small icon composables at the end
 * supply each button's glyph.
 */
package org.bravorix.android.features.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.bravorix.android.ui.theme.accent

/**
 * Attachment menu content of the chat screen.
 * Contains Photo/Voice/GIF/Location buttons.
 */
internal class AttachmentMenuContent(
    private val photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val colorScheme: ColorScheme,
    private val showAttachmentMenu: MutableState<Boolean>,
    private val showVoiceRecorder: MutableState<Boolean>,
    private val showGifPicker: MutableState<Boolean>,
    private val context: Context,
    private val viewModel: MessengerViewModel,
    private val conversationId: Int,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : @Composable () -> Unit {
    /**
     * Compose calls this each time the instance is used as content. The shared MutableState values
     * are written only inside click handlers and never read during composition, so this row never
     * recomposes because of them.
     */
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Opens the system visual-media picker limited to images. The chosen Uri, or null
                // on cancel, goes to the callback registered with the launcher, and this click
                // does not close the menu.
                FilledIconButton(
                    onClick = {
                        photoPickerLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = accent)
                ) {
                    PhotoIconContent(colorScheme)
                }
                Text("Photo", style = MaterialTheme.typography.labelSmall)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Hides the menu and shows the voice recorder in the same click. Both writes are
                // snapshot state, so the next recomposition swaps the two panels together.
                FilledIconButton(
                    onClick = {
                        showAttachmentMenu.value = false
                        showVoiceRecorder.value = true
                    },
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = accent)
                ) {
                    VoiceIconContent(colorScheme)
                }
                Text("Voice", style = MaterialTheme.typography.labelSmall)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Uses the same hide-then-show pattern as the voice button, but raises the GIF
                // picker flag.
                FilledIconButton(
                    onClick = {
                        showAttachmentMenu.value = false
                        showGifPicker.value = true
                    },
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = accent)
                ) {
                    GifIconContent(colorScheme)
                }
                Text("GIF", style = MaterialTheme.typography.labelSmall)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Location checks a runtime permission first instead of simply toggling a flag.
                FilledIconButton(
                    onClick = {
                        sendLocationOrRequestPermission(
                            context,
                            viewModel,
                            conversationId,
                            locationPermissionLauncher,
                            showAttachmentMenu
                        )
                    },
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = accent)
                ) {
                    LocationIconContent(colorScheme)
                }
                Text("Location", style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    /**
     * The parameters receive the same values the class already holds as fields and shadow them, so
     * any change here must be matched at the single call site in invoke.
     */
    private fun sendLocationOrRequestPermission(
        context: Context,
        viewModel: MessengerViewModel,
        conversationId: Int,
        locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
        showAttachmentMenu: MutableState<Boolean>
    ) {
        // Only ACCESS_FINE_LOCATION is checked. A user who granted only approximate location takes
        // the request branch.
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The send runs before the menu is hidden, so the menu closes only on the granted
            // path.
            viewModel.sendLocation(conversationId, context)
            showAttachmentMenu.value = false
        } else {
            // The menu stays open on this path. Whether a location is sent after the user grants
            // access depends on the callback the caller registered with this launcher.
            locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
}

/**
 * Each icon is tinted onPrimary to stand out against the accent container colour the buttons use.
 * Its contentDescription repeats the visible label for accessibility services.
 */
@Composable
internal fun PhotoIconContent(colorScheme: ColorScheme) {
    Icon(Icons.Filled.Image, contentDescription = "Photo", tint = colorScheme.onPrimary)
}

@Composable
internal fun VoiceIconContent(colorScheme: ColorScheme) {
    Icon(Icons.Filled.Mic, contentDescription = "Voice", tint = colorScheme.onPrimary)
}

@Composable
internal fun GifIconContent(colorScheme: ColorScheme) {
    Icon(Icons.Filled.Gif, contentDescription = "GIF", tint = colorScheme.onPrimary)
}

@Composable
internal fun LocationIconContent(colorScheme: ColorScheme) {
    Icon(Icons.Filled.LocationOn, contentDescription = "Location", tint = colorScheme.onPrimary)
}
