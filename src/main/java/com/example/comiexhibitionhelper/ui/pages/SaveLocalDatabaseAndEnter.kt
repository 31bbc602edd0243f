/*
 * Saves the local database address and then passes the current group name to setGroupName, moving
 * to tickets from its callback.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager

suspend fun saveLocalDatabaseAndEnter(
    preferencesManager: PreferencesManager,
    localDatabaseAddress: MutableState<String>,
    setGroupName: (String, () -> Unit) -> AndroidScope,
    groupName: MutableState<String>,
    toTickets: () -> Unit,
) {
    preferencesManager.editString(
        PreferencesKeys.LocalDatabaseAddress.value, localDatabaseAddress.value
    )
    // toTickets is not called directly here; it is handed to setGroupName as a callback.
    setGroupName(groupName.value) {
        toTickets()
    }
}
