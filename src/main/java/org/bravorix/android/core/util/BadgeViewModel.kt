/*
 * Polls the API for unread-message and pending-invitation counts and publishes them as a read-only
 * state flow. Polling starts in init and runs in viewModelScope, so it stops when the view model
 * is cleared. Callers can also call fetchBadgeCounts directly for an immediate refresh, and each
 * call launches its own coroutine.
 */
package org.bravorix.android.core.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.core.network.ApiService

/**
 * Holds counts keyed "messenger" and "group_ride". The map stays empty until the first successful
 * fetch.
 */
@HiltViewModel
class BadgeViewModel @Inject constructor(
    private val apiService: ApiService,
) : ViewModel() {
    private val _badgeCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val badgeCounts: StateFlow<Map<String, Int>> = _badgeCounts.asStateFlow()

    init {
        startPolling()
    }

    // Refreshes the badge counts once a minute for the lifetime of the view model.
    private fun startPolling() {
        viewModelScope.launch {
            while (true) {
                fetchBadgeCounts()
                // delay suspends the coroutine, so cancelling viewModelScope ends the loop at this
                // point.
                delay(60_000)
            }
        }
    }

    fun fetchBadgeCounts() {
        viewModelScope.launch {
            try {
                val response = apiService.getBadgeCounts()
                // A non-successful response leaves the previous counts in place.
                if (response.isSuccessful) {
                    val json = response.body()
                    // A null body, a missing key, or a primitive that isn't an integer all give 0.
                    // For example, a body of {"unread_messages": 3} gives messenger 3 and
                    // group_ride 0.
                    val messages = json?.get("unread_messages")?.jsonPrimitive?.intOrNull ?: 0
                    val invitations = json?.get("pending_invitations")?.jsonPrimitive?.intOrNull ?: 0
                    _badgeCounts.value = mapOf(
                        "messenger" to messages,
                        "group_ride" to invitations,
                    )
                }
            } catch (_: Exception) {
            }
        }
    }
}
