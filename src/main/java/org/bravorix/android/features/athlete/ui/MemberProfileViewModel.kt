/*
 * Loads one member's summary once at creation and exposes it, with loading and error flags, as
 * read-only state flows. The getters format the current snapshot and treat a null summary as zero,
 * so their result reflects the value at call time.
 */
package org.bravorix.android.features.athlete.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.bravorix.android.features.athlete.data.AthleteRepository
import org.bravorix.android.features.athlete.data.MemberSummary

/**
 * ViewModel for member profile screen.
 */
@HiltViewModel
class MemberProfileViewModel @Inject constructor(
    private val repository: AthleteRepository,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Falls back to 0 when the "userId" key is absent, and the request still uses that value.
     */
    private val userId: Int = savedStateHandle.get<Int>("userId") ?: 0

    private val _summary = MutableStateFlow<MemberSummary?>(null)
    val summary: StateFlow<MemberSummary?> = _summary.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        loadMemberSummary()
    }

    private fun loadMemberSummary() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            repository.getMemberSummary(userId)
                .onSuccess {
                    _summary.value = it
                }
                .onFailure {
                    _error.value = it.message ?: "Failed to load member profile"
                }

            // Runs after either branch, so loading ends on both success and failure.
            _isLoading.value = false
        }
    }

    fun getDistanceKm(): String {
        val meters = _summary.value?.last7DistanceM ?: 0.0
        // Converts meters to kilometres with one decimal in the default locale, e.g. 12345.0 gives
        // "12.3".
        return String.format("%.1f", meters / 1000)
    }

    fun getElevationFormatted(): String {
        val meters = _summary.value?.last7ElevationM ?: 0.0
        return String.format("%.0f m", meters)
    }

    fun getTimeFormatted(): String {
        val seconds = _summary.value?.last7MovingTimeS ?: 0
        val hours = seconds / 3600
        // Minutes left after whole hours, e.g. 5430 s gives "1h 30m".
        val mins = (seconds % 3600) / 60
        return if (hours > 0) "${hours}h ${mins}m" else "${mins}m"
    }

    fun getTrendLabel(): String {
        val prev = _summary.value?.prev7DistanceM ?: 0.0
        val curr = _summary.value?.last7DistanceM ?: 0.0
        // A zero previous week leaves nothing to divide by, so these labels stand in for a
        // percentage.
        if (prev == 0.0 && curr > 0.0) return "New"
        if (prev == 0.0) return "0%"
        val change = ((curr - prev) / prev) * 100
        // Signed whole percent, e.g. prev 10000 and curr 12500 give "+25%".
        return String.format("%+.0f%%", change)
    }
}
