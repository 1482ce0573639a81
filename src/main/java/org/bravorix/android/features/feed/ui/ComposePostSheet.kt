/*
 * Shows a sheet for composing a feed post from either one photo or one transcoded video picked
 * through the system visual media picker, together with a description and a club selection. The
 * picker callback branches on the MIME type: videos are transcoded on the IO dispatcher inside a
 * coroutine, and photos are decoded on the spot with downsampling. Choosing one kind of media
 * clears the other kind's state, so at most one is shown at a time. All state lives in remembered
 * holders that are handed to PostSheetContent, which renders them and invokes the submit
 * callbacks.
 */
package org.bravorix.android.features.feed.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.ui.glass.GlassSheet

@Composable
fun ComposePostSheet(
    isUploading: Boolean,
    clubs: List<Club> = emptyList(),
    defaultClubIds: List<Int> = emptyList(),
    onSubmitPhoto: (ByteArray?, String?, Double?, Double?, String?, List<Int>) -> Unit,
    onSubmitVideo: ((Uri, Int, String?, Double?, Double?, String?, List<Int>) -> Unit)? = null,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()

    // ── Shared text field ────────────────────────────────────────────────────
    val description   = remember { mutableStateOf("") }

    // ── Image state ──────────────────────────────────────────────────────────
    val selectedImageUri     = remember { mutableStateOf<Uri?>(null) }
    val selectedImageBitmap  = remember { mutableStateOf<Bitmap?>(null) }

    // ── Video state ──────────────────────────────────────────────────────────
    val selectedVideoUri     = remember { mutableStateOf<Uri?>(null) }
    val videoThumbnailBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val videoDurationSeconds = remember { mutableIntStateOf(0) }
    val transcodeError       = remember { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition from the video Uri state, so it follows whatever the
    // picker callback last stored.
    val isVideoSelected = selectedVideoUri.value != null

    // Pre-select the default clubs when the sheet opens
    val selectedClubIds = remember(defaultClubIds) { mutableStateListOf<Int>().also { it.addAll(defaultClubIds) } }

    // ── Unified picker launcher ──────────────────────────────────────────────
    // Uses PickVisualMedia so the system gallery can pick both photos and videos.
    // Images are decoded directly; videos are handled in a coroutine.
    val mediaPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A null type becomes an empty string, which fails the video check and sends the pick down
        // the photo path.
        val mime = context.contentResolver.getType(uri) ?: ""
        if (mime.startsWith("video/")) {
            // Clears any message from an earlier failed attempt before the new transcode starts.
            transcodeError.value = null
            scope.launch {
                // Clearing the photo at coroutine start means any non-null photo Uri seen after
                // the transcode must come from a later photo pick, which the check below relies
                // on.
                selectedImageUri.value     = null
                selectedImageBitmap.value  = null
                // Turns a thrown transcoding failure into a Result, so the coroutine records an
                // error message instead of crashing.
                val result = runCatching {
                    withContext(Dispatchers.IO) {
                        VideoTranscoder.transcodeToFeed(context, uri)
                    }
                }
                // A photo picked while the video was transcoding replaces it, so the late result
                // is dropped.
                if (selectedImageUri.value != null) return@launch
                val transcoded = result.getOrNull()
                if (transcoded != null) {
                    // Earlier video state stays visible until this point; it is replaced only when
                    // the transcode succeeds, and the Uri stored is the one the user picked.
                    selectedVideoUri.value      = uri
                    videoDurationSeconds.intValue = transcoded.durationSeconds
                    videoThumbnailBitmap.value  = transcoded.thumbnailBytes.toBitmap()
                    // description is kept across video selection; user can overwrite it
                } else {
                    // The fixed text covers exceptions that carry no message.
                    transcodeError.value = result.exceptionOrNull()?.message
                        ?: "Transcoding failed"
                }
            }
        } else {
            // Photo path — load bitmap, downsampled so the longer side stays within 1920 px
            selectedImageUri.value      = uri
            // Picking a photo drops any selected video and its thumbnail and duration, which keeps
            // the two media kinds exclusive.
            selectedVideoUri.value      = null
            videoThumbnailBitmap.value  = null
            videoDurationSeconds.intValue = 0
            try {
                // This first pass reads only the image dimensions and allocates no pixels.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri)?.use { s ->
                    BitmapFactory.decodeStream(s, null, opts)
                }
                val size = maxOf(opts.outWidth, opts.outHeight)
                var sample = 1
                // The sample size doubles until the longer side fits: with 4000×3000, 4000/2 is
                // 2000, which is still over 1920, and 4000/4 is 1000, so the sample is 4 and the
                // decode is about 1000×750. Integer division lets 3840 stop at a sample of 2.
                while (size / sample > 1920) sample *= 2
                val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
                // Opens a second stream because the bounds pass has already consumed the first
                // one.
                selectedImageBitmap.value = context.contentResolver.openInputStream(uri)?.use { s ->
                    BitmapFactory.decodeStream(s, null, decodeOpts)
                }
            } catch (e: Exception) {
            }
        }
    }

    // ── UI ───────────────────────────────────────────────────────────────────
    GlassSheet(onDismiss = onDismiss) {
        // State holders are passed in, not their values, so the content can read and update them
        // directly.
        PostSheetContent(
            cs                   = cs,
            mediaPickerLauncher  = mediaPickerLauncher,
            clubs                = clubs,
            selectedClubIds      = selectedClubIds,
            isUploading          = isUploading,
            scope                = scope,
            context              = context,
            isVideoSelected      = isVideoSelected,
            onVideoPost          = onSubmitVideo,
            onPost               = onSubmitPhoto,
            selectedVideoUri     = selectedVideoUri,
            videoDurationSeconds = videoDurationSeconds,
            description          = description,
            selectedImageBitmap  = selectedImageBitmap,
            transcodeError       = transcodeError,
            selectedImageUri     = selectedImageUri,
            videoThumbnailBitmap = videoThumbnailBitmap
        )
    }
}
