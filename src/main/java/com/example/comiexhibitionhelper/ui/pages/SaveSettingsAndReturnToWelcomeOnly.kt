/*
 * Same save-and-return sequence as the host variant, except the network host is left as it is. The
 * database type is persisted and the global store is cleared before Welcome is shown.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager

internal suspend fun saveSettingsAndReturnToWelcomeOnly(
    preferencesManager: PreferencesManager,
    databaseType: MutableState<String>,
    ctx: AppUIContext
) {
    preferencesManager.editString(PreferencesKeys.DatabaseType.value, databaseType.value)
    GlobalStore.clear()
    // Popping non-inclusively to Welcome with launchSingleTop keeps a single Welcome entry on top
    // of the back stack.
    ctx.controller.navigate(Routes.Welcome.value) {
        popUpTo(Routes.Welcome.value) { inclusive = false }
        launchSingleTop = true
    }
}
