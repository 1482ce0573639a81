package org.bravorix.android.features.feed.data

/** Reaction counts and whether the current user has reacted. */
data class ReactionResult(
    val clubupCount: Int,
    val assCount: Int,
    val hasClubup: Boolean,
    val hasAss: Boolean,
)
