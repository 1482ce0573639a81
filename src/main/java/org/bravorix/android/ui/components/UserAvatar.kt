/*
 * Draws a circular avatar: a primary-coloured disc with the initials, and the image from the URL
 * drawn on top when one is given. The initials are always composed first, so they remain visible
 * until the image covers them.
 */
package org.bravorix.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Round avatar of [size]: the picture at [imageUrl] drawn over [initials], so the initials show
 * while the picture loads, when it fails and when there is none.
 */
@Composable
fun UserAvatar(
    imageUrl: String?,
    initials: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Size, then clip, then background: the disc is cut to a circle at the given size before it is
    // filled, and the clip also rounds the image drawn inside.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is 40 % of the avatar size, so a 40dp avatar gets 16sp initials.
        Text(
            text = initials,
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.SemiBold,
            fontSize = (size.value * 0.4f).sp,
            maxLines = 1,
        )
        // A null or blank URL skips loading entirely. A real URL draws the image after the text,
        // so the image covers the initials and is cropped to fill the circle.
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
