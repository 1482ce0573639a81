/*
 * Draws one feed item as a tappable glass card, with a 180dp header above two optional text lines.
 * The header stacks a cover image (or a theme gradient when there is no URL), a dark scrim, a
 * "Ride Story" badge and the title. Below it, a summary line is built from whichever counts and
 * distance are present. A relative timestamp comes last. The card holds no state of its own, so it
 * redraws purely from `item`, and the whole card is the tap target for `onClick`.
 */
package org.bravorix.android.features.feed.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.util.Locale
import org.bravorix.android.core.util.DateFormatter
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.ui.glass.GlassCard
import org.bravorix.android.ui.glass.GlassTokens

@Composable
fun RideStoryCard(item: FeedItem, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // This smaller radius clips only the header, so its corners are tighter than the card's outer
    // `radiusMedium` corners.
    val shape = RoundedCornerShape(GlassTokens.radiusSmall)

    GlassCard(
        modifier = Modifier
            .padding(horizontal = GlassTokens.spaceSm),
        shape = RoundedCornerShape(GlassTokens.radiusMedium),
        onClick = onClick,
    ) {
        Column {
            // The clip comes before the children, so the cropped cover is cut to the rounded
            // shape. The children paint in the order written (cover, scrim, badge, title), and
            // each later one draws over the earlier ones.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(shape),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only a null URL takes the gradient branch. Any non-null value goes to
                // AsyncImage, and Crop fills the 180dp box, cutting off whatever overflows.
                if (item.coverImageUrl != null) {
                    AsyncImage(
                        model = item.coverImageUrl,
                        contentDescription = "Ride Story cover",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // The fallback fills the same box, so the header keeps its height and the
                    // title still has a backdrop to sit on.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        scheme.primaryContainer,
                                        scheme.secondaryContainer,
                                    )
                                ),
                            ),
                    )
                }

                // Darkening scrim so the title stays readable over the cover
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp)
                        .align(Alignment.BottomCenter)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.6f),
                                )
                            )
                        ),
                )

                // The badge sits at the top-left, across from the title at the bottom. It is 90%
                // opaque, so the cover shows faintly through it.
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(GlassTokens.spaceXs),
                    shape = RoundedCornerShape(GlassTokens.radiusSmall),
                    color = scheme.secondary.copy(alpha = 0.9f),
                ) {
                    Text(
                        text = "Ride Story",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = scheme.onSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                // The title is always white, whatever the theme, because the scrim darkens the
                // area behind it. A null name shows the badge text instead.
                Text(
                    text = item.name ?: "Ride Story",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(GlassTokens.spaceSm),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                )
            }

            Spacer(Modifier.height(GlassTokens.spaceXs))

            // Each fact is added only when non-null and the pieces are joined with " · ". For
            // example, itemCount 12, participantCount null and totalDistance 42700 give "12
            // moments · 43 km".
            val summary = buildList {
                if (item.itemCount != null) add("${item.itemCount} moments")
                if (item.participantCount != null) add("${item.participantCount} riders")
                if (item.totalDistance != null) {
                    // The distance is divided by 1000 and labelled km. `%.0f` then rounds to a
                    // whole number, so 42.7 becomes "43". Locale.US keeps the digits the same
                    // whatever the device locale.
                    val km = item.totalDistance / 1000.0
                    add("%.0f km".format(Locale.US, km))
                }
            }.joinToString(" · ")

            // When all three values are null the list is empty, the string is empty, and the line
            // is left out entirely.
            if (summary.isNotEmpty()) {
                Text(
                    text = summary,
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            val relative = DateFormatter.relativeTime(DateFormatter.parseIso(item.timestamp))
            // The spacer sits inside this check, so an empty result leaves no stray 2dp gap at the
            // bottom of the card.
            if (relative.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = relative,
                    color = scheme.outline,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
