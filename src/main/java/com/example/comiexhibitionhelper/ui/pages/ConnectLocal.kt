/*
 * Connects to the local database at the address held in the state and hands it a callback that
 * launches a scope to save that address, set the group name and then move to tickets.
 */
package com.example.comiexhibitionhelper.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.connectLocalDatabase

suspend fun connectLocal(
    context: Context,
    localDatabaseAddress: MutableState<String>,
    preferencesManager: PreferencesManager,
    setGroupName: (String, () -> Unit) -> AndroidScope,
    groupName: MutableState<String>,
    toTickets: () -> Unit,
) {
    // The current state value is read once here, so later edits to the field do not affect this
    // connection attempt.
    connectLocalDatabase(context, localDatabaseAddress.value) {
        scope {
            // Saving happens inside the callback, so the address is stored only after
            // connectLocalDatabase invokes it.
            saveLocalDatabaseAndEnter(
                preferencesManager, localDatabaseAddress, setGroupName, groupName, toTickets
            )
        }
    }
}
