/*
 * Sets up networking with the remote address and token, then launches a scope that saves both
 * values and the group name before moving to tickets. The launched scope is returned so the caller
 * can manage it.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.initNet

suspend fun initNetAndSave(
    remoteDatabaseAddress: MutableState<String>,
    remoteToken: MutableState<String>,
    preferencesManager: PreferencesManager,
    setGroupName: (String, () -> Unit) -> AndroidScope,
    groupName: MutableState<String>,
    toTickets: () -> Unit,
): AndroidScope {
    // Runs before saving, so the settings are stored only if initNet returns without throwing.
    initNet(
        remoteDatabaseAddress.value, remoteToken.value
    )
    // The save is launched, not awaited, so this function returns while saving may still be
    // running.
    return scope {
        saveRemoteSettings(
            preferencesManager,
            remoteDatabaseAddress,
            remoteToken,
            setGroupName,
            groupName,
            toTickets,
        )
    }
}
