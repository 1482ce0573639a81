/*
 * Exposes analytics dashboard and AI summary state to the UI as read-only StateFlows, each backed
 * by a private MutableStateFlow that only this class writes. Construction starts a dashboard load,
 * while the AI summary loads only when loadAISummary is called. Both loads run in viewModelScope,
 * so they end when the ViewModel is cleared.
 */
package org.bravorix.android.features.analytics.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.features.analytics.data.AISummaryResponse
import org.bravorix.android.features.analytics.data.AnalyticsDashboardResponse

@HiltViewModel
class AnalyticsViewModel @Inject constructor(
    private val api: ApiService
) : ViewModel() {
    private val _dashboard = MutableStateFlow<AnalyticsDashboardResponse?>(null)
    val dashboard: StateFlow<AnalyticsDashboardResponse?> = _dashboard.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _aiSummary = MutableStateFlow<AISummaryResponse?>(null)
    val aiSummary: StateFlow<AISummaryResponse?> = _aiSummary.asStateFlow()

    private val _aiSummaryLoading = MutableStateFlow(false)
    val aiSummaryLoading: StateFlow<Boolean> = _aiSummaryLoading.asStateFlow()

    init { loadDashboard() }

    fun loadDashboard() {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears any earlier error before the request, so a stale message is not shown
            // alongside the new attempt.
            _error.value = null
            try {
                val response = api.getAnalyticsDashboard()
                if (response.isSuccessful) {
                    _dashboard.value = response.body()
                } else {
                    // A non-success response only sets the error, so the previously loaded
                    // dashboard stays visible.
                    _error.value = "Failed to load analytics"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Network error"
            }
            // Reached after success and after any caught exception, so the loading flag is reset
            // either way.
            _isLoading.value = false
        }
    }

    fun loadAISummary() {
        viewModelScope.launch {
            _aiSummaryLoading.value = true
            try {
                val response = api.getAnalyticsAISummary()
                // Unlike loadDashboard, a non-success response sets no error and keeps the
                // previous summary.
                if (response.isSuccessful) {
                    _aiSummary.value = response.body()
                }
            } catch (e: Exception) {
                // Failures leave the current summary unchanged
            }
            _aiSummaryLoading.value = false
        }
    }
}
