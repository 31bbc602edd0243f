/*
 * Persists the chosen database type, wipes the shared global store, points the network library at
 * a new host, then returns to the Welcome screen. Each step runs in turn after the suspending
 * preference write.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.drake.net.NetConfig
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager

internal suspend fun saveSettingsAndReturnToWelcome(
    preferencesManager: PreferencesManager,
    databaseType: MutableState<String>,
    host: String,
    ctx: AppUIContext
) {
    preferencesManager.editString(PreferencesKeys.DatabaseType.value, databaseType.value)
    // Runs only after editString returns, so a write that throws leaves the global store
    // untouched.
    GlobalStore.clear()
    // Set after the store is cleared, so requests made from the next screen go to this host.
    NetConfig.host = host
    ctx.controller.navigate(Routes.Welcome.value) {
        // Pops screens above Welcome but keeps Welcome itself; launchSingleTop then reuses that
        // entry instead of stacking a second copy.
        popUpTo(Routes.Welcome.value) { inclusive = false }
        launchSingleTop = true
    }
}
