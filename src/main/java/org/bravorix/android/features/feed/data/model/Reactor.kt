/*
 * Pairs a user id with an optional profile picture URL.
 */
package org.bravorix.android.features.feed.data.model

data class Reactor(
    val userId:             Int,
    val userProfilePicture: String?,
)
