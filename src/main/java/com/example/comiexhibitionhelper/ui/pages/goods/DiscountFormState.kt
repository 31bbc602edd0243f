package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.runtime.MutableState

import com.example.comiexhibitionhelper.data.model.Good

/**
 * Every field is a MutableState, so changing one recomposes the form. Prices and counts are kept
 * as String to hold partial text input.
 */
data class DiscountFormState(
    val name: MutableState<String>,
    val type: MutableState<Int>,
    val conditionPrice: MutableState<String>,
    val selectedGood: MutableState<Good?>,
    val goodNum: MutableState<String>,
    val reductionPrice: MutableState<String>,
    val isActive: MutableState<Boolean>,
    val remark: MutableState<String>,
    // The id of the discount being edited; null while adding a new one.
    val id: MutableState<Int?>
)
