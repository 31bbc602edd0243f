/*
 * Groups a discount form's state, its dialog visibility flag and two callbacks into one returned
 * value.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.runtime.MutableState

import com.example.comiexhibitionhelper.data.model.Discount

data class DiscountFormModalReturn (
    val form: DiscountFormState,
    val dialogVisible: MutableState<Boolean>,
    val resetForm: () -> Unit,
    val onEdit: (Discount) -> Unit
)
