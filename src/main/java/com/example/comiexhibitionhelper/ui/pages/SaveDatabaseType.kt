/*
 * Stores the chosen database type string under the DatabaseType preference key.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager

suspend fun saveDatabaseType(
    preferencesManager: PreferencesManager,
    databaseType: MutableState<String>,
) {
    preferencesManager.editString(
        PreferencesKeys.DatabaseType.value, databaseType.value
    )
}
