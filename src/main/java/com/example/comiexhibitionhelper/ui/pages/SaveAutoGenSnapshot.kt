/*
 * Stores the auto-generate-snapshot flag as the string "true" or "false", so readers must parse it
 * back.
 */
package com.example.comiexhibitionhelper.ui.pages

import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager

suspend fun saveAutoGenSnapshot(preferencesManager: PreferencesManager, enabled: Boolean) {
    preferencesManager.editString(PreferencesKeys.AutoGenSnapshot.value, enabled.toString())
}
