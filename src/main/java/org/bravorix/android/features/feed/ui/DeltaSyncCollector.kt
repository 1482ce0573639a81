package org.bravorix.android.features.feed.ui

import kotlinx.coroutines.flow.FlowCollector

private class DeltaSyncCollector(private val viewModel: FeedViewModel) : FlowCollector<Unit> {
    /**
     * Each tick starts one delta sync and ignores the value; the next tick waits until deltaSync
     * returns.
     */
    override suspend fun emit(value: Unit) {
        viewModel.deltaSync()
    }
}
