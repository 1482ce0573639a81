/*
 * Plain holder for an attachment's type, data and optional file details.
 */
package org.bravorix.android.features.aicoach.data.model

data class ChatAttachment(
    val type: String,
    val data: String,
    val fileName: String? = null,
    val mimeType: String? = null,
)
