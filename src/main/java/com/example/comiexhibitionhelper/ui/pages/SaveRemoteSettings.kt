/*
 * Stores the remote address and token as two separate preference entries, then passes the group
 * name to setGroupName, moving to tickets from its callback.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager

suspend fun saveRemoteSettings(
    preferencesManager: PreferencesManager,
    remoteDatabaseAddress: MutableState<String>,
    remoteToken: MutableState<String>,
    setGroupName: (String, () -> Unit) -> AndroidScope,
    groupName: MutableState<String>,
    toTickets: () -> Unit,
) {
    preferencesManager.editString(
        PreferencesKeys.RemoteDatabaseAddress.value, remoteDatabaseAddress.value
    )
    // The token is written after the address in a separate call, so a failure between the two can
    // leave only the address stored.
    preferencesManager.editString(
        PreferencesKeys.RemoteToken.value, remoteToken.value
    )
    setGroupName(groupName.value) {
        toTickets()
    }
}
