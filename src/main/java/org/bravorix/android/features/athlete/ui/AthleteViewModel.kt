/*
 * Holds the athlete screen's state as read-only StateFlows backed by private mutable ones, and
 * fills them from AthleteRepository calls that return Result. Each action runs in viewModelScope
 * and follows the same pattern: raise a progress flag, call the repository, store the value or the
 * failure message in the shared error flow, then lower the flag. Adding or deleting an FTP entry
 * refreshes the history by calling loadFtpHistory. The formatting helpers read the current summary
 * snapshot and fall back to zero when no summary has loaded.
 */
package org.bravorix.android.features.athlete.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.bravorix.android.features.athlete.data.AthleteProfile
import org.bravorix.android.features.athlete.data.AthleteRepository
import org.bravorix.android.features.athlete.data.FtpEntry
import org.bravorix.android.features.athlete.data.MemberSummary

@HiltViewModel
class AthleteViewModel @Inject constructor(
    private val repository: AthleteRepository,
) : ViewModel() {

    /**
     * Stays null until the first successful getSummary, so the helpers below show zero values
     * until then.
     */
    private val _summary = MutableStateFlow<MemberSummary?>(null)
    val summary: StateFlow<MemberSummary?> = _summary.asStateFlow()

    private val _athleteProfile = MutableStateFlow<AthleteProfile?>(null)
    val athleteProfile: StateFlow<AthleteProfile?> = _athleteProfile.asStateFlow()

    /**
     * Starts true because init begins loading at once; loadData and loadAthleteProfile both set
     * and clear it.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    /**
     * Holds the message of the latest failure from any action; only loadData resets it to null.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Stays true after a successful save until clearSaveSuccess is called.
     */
    private val _saveSuccess = MutableStateFlow(false)
    val saveSuccess: StateFlow<Boolean> = _saveSuccess.asStateFlow()

    private val _ftpHistory = MutableStateFlow<List<FtpEntry>>(emptyList())
    val ftpHistory: StateFlow<List<FtpEntry>> = _ftpHistory.asStateFlow()

    private val _ftpLoading = MutableStateFlow(false)
    val ftpLoading: StateFlow<Boolean> = _ftpLoading.asStateFlow()

    init {
        loadData()
    }

    fun loadData() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            repository.getSummary()
                .onSuccess { _summary.value = it }
                .onFailure { _error.value = it.message }
            _isLoading.value = false
        }
    }

    fun loadAthleteProfile() {
        viewModelScope.launch {
            _isLoading.value = true
            repository.getAthleteProfile()
                .onSuccess { _athleteProfile.value = it }
                .onFailure { _error.value = it.message }
            _isLoading.value = false
        }
    }

    fun saveAthleteProfile(profile: AthleteProfile) {
        viewModelScope.launch {
            _isSaving.value = true
            // Reset first so a true left by an earlier save is not read as this save's result.
            _saveSuccess.value = false
            repository.updateAthleteProfile(profile)
                .onSuccess {
                    _athleteProfile.value = it
                    _saveSuccess.value = true
                }
                .onFailure { _error.value = it.message }
            _isSaving.value = false
        }
    }

    fun loadFtpHistory() {
        viewModelScope.launch {
            _ftpLoading.value = true
            repository.getFtpHistory()
                .onSuccess { _ftpHistory.value = it.sortedByDescending { e -> e.date } }
                .onFailure { _error.value = it.message }
            _ftpLoading.value = false
        }
    }

    fun addFtpEntry(date: String, ftp: Int) {
        viewModelScope.launch {
            // On success the whole history is reloaded rather than patched locally, so the list
            // matches the repository; ftpLoading covers only that reload.
            repository.addFtpEntry(date, ftp)
                .onSuccess { loadFtpHistory() }
                .onFailure { _error.value = it.message }
        }
    }

    fun deleteFtpEntry(date: String) {
        viewModelScope.launch {
            repository.deleteFtpEntry(date)
                .onSuccess { loadFtpHistory() }
                .onFailure { _error.value = it.message }
        }
    }

    fun clearSaveSuccess() {
        _saveSuccess.value = false
    }

    /**
     * Converts metres to kilometres with one decimal, e.g. 12345.0 becomes "12.3"; the default
     * locale sets the decimal separator.
     */
    fun getDistanceKm(): String =
        "%.1f".format((_summary.value?.last7DistanceM ?: 0.0) / 1000)

    fun getElevationFormatted(): String =
        "%.0f m".format(_summary.value?.last7ElevationM ?: 0.0)

    /**
     * Integer division splits seconds, e.g. 3725 gives h=1, m=2, so "1h 2m"; 300 gives "5m".
     */
    fun getTimeFormatted(): String {
        val secs = _summary.value?.last7MovingTimeS ?: 0
        val h = secs / 3600; val m = (secs % 3600) / 60
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }

    /**
     * Percent change from the previous week, e.g. prev 10000 and curr 12500 give 25, shown as
     * "+25%"; a zero previous value avoids division and yields "New" or "0%".
     */
    fun getTrendLabel(): String {
        val prev = _summary.value?.prev7DistanceM ?: 0.0
        val curr = _summary.value?.last7DistanceM ?: 0.0
        return when {
            prev == 0.0 && curr > 0 -> "New"
            prev == 0.0 -> "0%"
            else -> {
                val pct = ((curr - prev) / prev * 100)
                "%+.0f%%".format(pct)
            }
        }
    }
}
