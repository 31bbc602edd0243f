/*
 * Holds statistics filter criteria in a view model. Each criterion is a private MutableStateFlow,
 * exposed read-only and changed only through its setter. Numeric criteria pair a nullable value
 * with a CompareSymbol that starts as Equals, while date and time criteria are strings where empty
 * means unset. Screens that share one instance read the same filter until reset puts every field
 * back to its starting value.
 */
package com.example.comiexhibitionhelper.data.model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.comiexhibitionhelper.ui.components.CompareSymbol
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StatisticsFilter : ViewModel() {

    /**
     * A null id means no id criterion is set.
     */
    private val _id = MutableStateFlow<Int?>(null)
    val id = _id.asStateFlow()

    /**
     * Nullable so that "no total" can be told apart from a total of 0.0.
     */
    private val _total = MutableStateFlow<Double?>(null)
    val total = _total.asStateFlow()
    private val _totalSymbol = MutableStateFlow(CompareSymbol.Equals)
    val totalSymbol = _totalSymbol.asStateFlow()

    private val _number = MutableStateFlow<Int?>(null)
    val number = _number.asStateFlow()
    private val _numberSymbol = MutableStateFlow(CompareSymbol.Equals)
    val numberSymbol = _numberSymbol.asStateFlow()

    /**
     * Stored exactly as passed to the setters, with no format check here.
     */
    private val _startDate = MutableStateFlow("")
    val startDate = _startDate.asStateFlow()
    private val _endDate = MutableStateFlow("")
    val endDate = _endDate.asStateFlow()
    private val _startTime = MutableStateFlow("")
    val startTime = _startTime.asStateFlow()
    private val _endTime = MutableStateFlow("")
    val endTime = _endTime.asStateFlow()

    /**
     * This collector does nothing with the start date and only keeps a coroutine running in the
     * view model's scope, which ends when the view model is cleared.
     */
    init {
        viewModelScope.launch {
            _startDate.collect {  }
        }
    }

    fun setId(newVal: Int?){
        _id.value = newVal
    }

    /**
     * StateFlow conflates equal values, so setting the current value again emits nothing to
     * collectors.
     */
    fun setTotal(newVal: Double?){
        _total.value = newVal
    }

    fun setTotalSymbol(newVal: CompareSymbol) {
        _totalSymbol.value = newVal
    }

    fun setNumber(newVal: Int?){
        _number.value = newVal
    }

    fun setNumberSymbol(newVal: CompareSymbol){
        _numberSymbol.value = newVal
    }

    fun setStartDate(newVal: String){
        _startDate.value = newVal
    }

    fun setEndDate(newVal: String){
        _endDate.value = newVal
    }

    fun setStartTime(newVal: String){
        _startTime.value = newVal
    }

    fun setEndTime(newVal: String){
        _endTime.value = newVal
    }

    /**
     * Uses the same values the fields start with, so a reset filter matches a freshly created one.
     * The flows change one at a time, so a collector may briefly see some fields reset and others
     * not.
     */
    fun reset(){
        _id.value = null
        _total.value = null
        _totalSymbol.value = CompareSymbol.Equals
        _number.value = null
        _numberSymbol.value = CompareSymbol.Equals
        _startDate.value = ""
        _endDate.value = ""
        _startTime.value = ""
        _endTime.value = ""
    }

}
