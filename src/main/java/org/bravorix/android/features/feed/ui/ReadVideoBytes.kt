package org.bravorix.android.features.feed.ui

import android.content.Context
import android.net.Uri

/**
 * Read video file bytes from a content URI using the ContentResolver.
 *
 * Returns null if the input stream cannot be opened.
 */
fun readVideoBytes(context: Context, uri: Uri): ByteArray? {
    // Reads the whole video into memory at once.
    return context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}
