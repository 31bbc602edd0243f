/*
 * Holds five text filter fields (id, start and end date, start and end time), each kept in a
 * private mutable flow and exposed read-only as a StateFlow. Each setter overwrites one value, and
 * reset clears all five back to empty strings. Observers see updates through the StateFlows, which
 * skip emitting a value equal to the current one.
 */
package com.example.comiexhibitionhelper.data.model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SnapshotFilterVM : ViewModel() {
    /**
     * An empty string stands for an unset filter, and reset restores this same starting value.
     */
    private val _id = MutableStateFlow("")
    val id: StateFlow<String> = _id.asStateFlow()
    private val _startDate = MutableStateFlow("")
    val startDate: StateFlow<String> = _startDate.asStateFlow()
    private val _endDate = MutableStateFlow("")
    val endDate: StateFlow<String> = _endDate.asStateFlow()
    private val _startTime = MutableStateFlow("")
    val startTime: StateFlow<String> = _startTime.asStateFlow()
    private val _endTime = MutableStateFlow("")
    val endTime: StateFlow<String> = _endTime.asStateFlow()

    init {
        // Collects start date changes without acting on them
        viewModelScope.launch {
            _startDate.collect { }
        }
    }

    fun setId(newVal: String) {
        _id.value = newVal
    }
    fun setStartDate(newVal: String) {
        _startDate.value = newVal
    }
    fun setEndDate(newVal: String) {
        _endDate.value = newVal
    }
    fun setStartTime(newVal: String) {
        _startTime.value = newVal
    }
    fun setEndTime(newVal: String) {
        _endTime.value = newVal
    }
    /**
     * These are five separate writes, so a collector may see the fields cleared one at a time
     * rather than all together.
     */
    fun reset() {
        _id.value = ""
        _startDate.value = ""
        _endDate.value = ""
        _startTime.value = ""
        _endTime.value = ""
    }
}
