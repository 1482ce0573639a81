package org.bravorix.android.features.aicoach.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for load session function.
 * Triggers loadCurrentSession when a value is emitted.
 */
private class LoadSessionCollector(
    private val model: AiCoachViewModel
) : FlowCollector<Unit> {
    /**
     * The emitted value is ignored. Each emission reloads the session, and upstream waits until
     * the reload finishes.
     */
    override suspend fun emit(value: Unit) {
        model.loadCurrentSession()
    }
}
