/*
 * Asks the repository to approve one draft by id, logs the outcome, and removes that draft from
 * the pending list whether the call succeeds or fails.
 */
package org.bravorix.android.features.aicoach.ui

import android.util.Log

import org.bravorix.android.core.network.ApiError

/**
 * Approve a draft and drop it from the pending list.
 */
internal suspend fun AiCoachViewModel.runApproveDraft(draftId: String) {
    Log.d("AiCoach", "Approving draft: $draftId")
    repository.approveDraft(draftId)
        .onSuccess {
            Log.d("AiCoach", "Draft approved OK: $draftId")
            _pendingDrafts.value = _pendingDrafts.value.filter { it.id != draftId }
        }
        .onFailure { e ->
            Log.e("AiCoach", "Draft approve FAILED: $draftId", e)
            // Error text prefers the ApiError display message, then the exception message, then a
            // fixed string.
            _error.value = (e as? ApiError)?.displayMessage ?: e.message ?: "Could not approve draft"
            _pendingDrafts.value = _pendingDrafts.value.filter { it.id != draftId }
        }
}
