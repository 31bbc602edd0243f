/*
 * Writes a text input to preferences under the given key, then hands the value to a callback.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.example.comiexhibitionhelper.service.PreferencesManager

internal suspend fun saveStringPreference(
    preferencesManager: PreferencesManager,
    preferenceKey: String,
    inputValue: MutableState<String>,
    onSave: (String) -> Unit
) {
    preferencesManager.editString(preferenceKey, inputValue.value)
    // inputValue is read again here, so a change made while editString suspended reaches onSave.
    onSave(inputValue.value)
}
