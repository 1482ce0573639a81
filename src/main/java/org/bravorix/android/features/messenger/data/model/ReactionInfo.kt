/*
 * Holds one reaction's count, its reacting user ids and the me flag.
 */
package org.bravorix.android.features.messenger.data.model

data class ReactionInfo(
    val count: Int,
    val users: List<Int>,
    val me: Boolean,
)
