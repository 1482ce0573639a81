/*
 * Loads training goals from the API and exposes them to the UI as read-only state flows, together
 * with a loading flag and an error message. Loading starts once when the view model is created and
 * can be run again by calling loadGoals, which clears the previous error first. The response body
 * is read as JSON field by field. An entry is dropped, rather than failing the whole list, if it
 * has no integer id or throws while it is parsed.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.core.network.ApiService

@HiltViewModel
class TrainingGoalsViewModel @Inject constructor(
    private val api: ApiService
) : ViewModel() {

    private val _goals = MutableStateFlow<List<TrainingGoalUI>>(emptyList())
    val goals: StateFlow<List<TrainingGoalUI>> = _goals.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        loadGoals()
    }

    /**
     * If the status is not successful or the call throws, only error is set and the previously
     * loaded goals stay in place.
     */
    fun loadGoals() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val response = api.getTrainingGoals()
                if (response.isSuccessful) {
                    // The body is a JsonObject with a "goals" key
                    _goals.value = parseGoals(response.body())
                } else {
                    _error.value = "Failed to load training goals"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Network error"
            }
            // This line is reached on every path because both kinds of failure are caught above,
            // so isLoading always returns to false.
            _isLoading.value = false
        }
    }

    private fun parseGoals(body: JsonObject?): List<TrainingGoalUI> {
        if (body == null) return emptyList()
        // A missing goals key gives an empty list. A goals value that is not an array throws here,
        // and loadGoals reports that exception as the error.
        val goalsArray = body["goals"]?.jsonArray ?: return emptyList()
        
        return goalsArray.mapNotNull { goalEl ->
            try {
                val obj = goalEl.jsonObject
                // Both weights must parse as numbers for hasWeightGoal to be true. For example, a
                // current weight of 80 with no target gives false, while currentWeight still keeps
                // 80.
                val cw = obj["current_weight"]?.jsonPrimitive?.doubleOrNull
                val tw = obj["target_weight"]?.jsonPrimitive?.doubleOrNull
                
                // An id that is absent, null or not an integer, such as "abc" or 3.5, drops this
                // entry.
                val idVal = obj["id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                
                TrainingGoalUI(
                    id = idVal,
                    title = obj["title"]?.jsonPrimitive?.contentOrNull ?: "Untitled",
                    eventType = obj["event_type"]?.jsonPrimitive?.contentOrNull,
                    targetDate = obj["target_date"]?.jsonPrimitive?.contentOrNull,
                    priority = obj["priority"]?.jsonPrimitive?.contentOrNull,
                    currentFtp = obj["current_ftp"]?.jsonPrimitive?.intOrNull,
                    targetFtp = obj["target_ftp"]?.jsonPrimitive?.intOrNull,
                    totalDistance = obj["total_distance"]?.jsonPrimitive?.doubleOrNull,
                    totalElevation = obj["total_elevation"]?.jsonPrimitive?.doubleOrNull,
                    numberOfDays = obj["number_of_days"]?.jsonPrimitive?.intOrNull,
                    description = obj["description"]?.jsonPrimitive?.contentOrNull,
                    hasWeightGoal = cw != null && tw != null,
                    currentWeight = cw,
                    targetWeight = tw
                )
            } catch (e: Exception) {
                // An element that is not a JSON object makes jsonObject throw, so only that entry
                // is skipped.
                null
            }
        }
    }
}
