/*
 * Copies the default state's current value into the input state, replacing whatever was typed.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState

internal fun resetInputToDefault(
    inputValue: MutableState<String>,
    defaultValue: MutableState<String>
) {
    inputValue.value = defaultValue.value
}
