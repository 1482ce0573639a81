/*
 * Backs the Today screen by loading six pieces of training, nutrition and readiness data from the
 * repository in parallel and exposing each one as a read-only StateFlow. The coach comment is
 * loaded separately as a stream. loadAll runs once when the view model is constructed and again on
 * each later call, and each call cancels any stream still running. The stream builds the comment
 * in steps: metadata fills the card fields, text deltas append to the shown text, and the done
 * event replaces everything with the final comment. If the stream fails, the plain endpoint is
 * used instead.
 */
package org.bravorix.android.features.today.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import org.bravorix.android.features.today.data.AiComment
import org.bravorix.android.features.today.data.AiCommentEvent
import org.bravorix.android.features.today.data.KeyMetrics
import org.bravorix.android.features.today.data.NextRide
import org.bravorix.android.features.today.data.NutritionTarget
import org.bravorix.android.features.today.data.ReadinessData
import org.bravorix.android.features.today.data.TodayRepository
import org.bravorix.android.features.today.data.TodayWorkout
import org.bravorix.android.features.today.data.WeekProgress

@HiltViewModel
class TodayViewModel @Inject constructor(
    private val repository: TodayRepository
) : ViewModel() {

    /**
     * Null until the first stream starts, then a placeholder that the stream events fill in.
     */
    private val _aiComment = MutableStateFlow<AiComment?>(null)
    val aiComment: StateFlow<AiComment?> = _aiComment.asStateFlow()

    /** Whether the coach comment is still streaming. */
    private val _aiCommentStreaming = MutableStateFlow(false)
    val aiCommentStreaming: StateFlow<Boolean> = _aiCommentStreaming.asStateFlow()

    /** The comment text received so far (shown as it streams in). */
    private val _aiCommentText = MutableStateFlow("")
    val aiCommentText: StateFlow<String> = _aiCommentText.asStateFlow()

    private val _workout = MutableStateFlow<TodayWorkout?>(null)
    val workout: StateFlow<TodayWorkout?> = _workout.asStateFlow()

    private val _nutrition = MutableStateFlow<NutritionTarget?>(null)
    val nutrition: StateFlow<NutritionTarget?> = _nutrition.asStateFlow()

    private val _readiness = MutableStateFlow<ReadinessData?>(null)
    val readiness: StateFlow<ReadinessData?> = _readiness.asStateFlow()

    private val _keyMetrics = MutableStateFlow<KeyMetrics?>(null)
    val keyMetrics: StateFlow<KeyMetrics?> = _keyMetrics.asStateFlow()

    private val _upcomingRides = MutableStateFlow<List<NextRide>>(emptyList())
    val upcomingRides: StateFlow<List<NextRide>> = _upcomingRides.asStateFlow()

    private val _weekProgress = MutableStateFlow<WeekProgress?>(null)
    val weekProgress: StateFlow<WeekProgress?> = _weekProgress.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Holds the running comment stream so the next loadAll can cancel it before starting a new
     * one.
     */
    private var aiCommentJob: Job? = null

    init { loadAll() }

    /**
     * Requests that fail become null, except upcoming rides, which become an empty list.
     */
    fun loadAll() {
        viewModelScope.launch {
            _isLoading.value = true

            // The coach comment streams, alongside the other data.
            // A stream still running from an earlier load is stopped first, so two replies never
            // write into the same text.
            aiCommentJob?.cancel()
            aiCommentJob = launch { loadAiCommentStream() }

            // The other data is requested in parallel.
            val workoutDeferred = async { repository.getTodayWorkout().getOrNull() }
            val nutritionDeferred = async { repository.getNutrition().getOrNull() }
            val readinessDeferred = async { repository.getReadiness().getOrNull() }
            val metricsDeferred = async { repository.getKeyMetrics().getOrNull() }
            val ridesDeferred = async { repository.getUpcomingRides().getOrDefault(emptyList()) }
            val weekDeferred = async { repository.getWeekProgress().getOrNull() }

            // The awaits run in a fixed order, so a flow is set only after its own request and
            // every request above it have finished; a slow workout call holds back all five later
            // values.
            _workout.value = workoutDeferred.await()
            _nutrition.value = nutritionDeferred.await()
            _readiness.value = readinessDeferred.await()
            _keyMetrics.value = metricsDeferred.await()
            _upcomingRides.value = ridesDeferred.await()
            _weekProgress.value = weekDeferred.await()
            // The comment stream is not awaited, so loading can end while the comment is still
            // streaming.
            _isLoading.value = false
        }
    }

    /**
     * Streams the AI coach's comment.
     * Shows the metadata (training reminder, sleep and other cards) and the text deltas received so far,
     * then the final version once the done event arrives.
     * If the stream fails, falls back to the plain endpoint.
     */
    private suspend fun loadAiCommentStream() {
        _aiCommentStreaming.value = true
        _aiCommentText.value = ""
        // The placeholder gives the Meta and TextDelta branches a non-null base to copy; with null
        // there, their ?.copy calls would drop each update.
        _aiComment.value = AiComment("", null, null, null, null, null, null)
        // Collection suspends until the flow completes or fails, so the flag reset at the end runs
        // after all events.
        repository.streamAiComment()
            .catch {
                // Stream failed → fall back to the plain endpoint
                val fallback = repository.getAiComment().getOrNull()
                // If the fallback also fails, the empty placeholder and the empty text stay as
                // they are.
                if (fallback != null) {
                    _aiComment.value = fallback
                    _aiCommentText.value = fallback.comment
                }
                _aiCommentStreaming.value = false
            }
            .collect { event ->
                when (event) {
                    is AiCommentEvent.Meta -> _aiComment.value = _aiComment.value?.copy(
                        trainingAlert = event.trainingAlert,
                        sleepHours = event.sleepHours,
                        hrv = event.hrv,
                        sleepSource = event.sleepSource,
                    )
                    is AiCommentEvent.TextDelta -> {
                        // For example, deltas "Good" then " ride" give "Good ride" in both the
                        // text flow and the comment.
                        _aiCommentText.value += event.delta
                        _aiComment.value = _aiComment.value?.copy(comment = _aiCommentText.value)
                    }
                    is AiCommentEvent.Done -> {
                        // The final comment replaces the whole object, including any fields set
                        // earlier by Meta.
                        _aiComment.value = event.comment
                        _aiCommentText.value = event.comment.comment
                        _aiCommentStreaming.value = false
                    }
                }
            }
        // Also clears the flag when the flow ends without a Done event.
        _aiCommentStreaming.value = false
    }
}
