package org.bravorix.android.features.feed.ui

import androidx.compose.runtime.Composable

/**
 * Held as object vals, so every read returns the same lambda instance.
 */
internal object ComposableSingletonsFeedSkeletonCardKt {
    @Suppress("ktlint:standard:property-naming")
    internal val lambda_1: @Composable () -> Unit = { ComposableSingletonsFeedSkeletonCardKt1() }

    @Suppress("ktlint:standard:property-naming")
    internal val lambda_2: @Composable () -> Unit = { ComposableSingletonsFeedSkeletonCardKt2() }
}
