/*
 * Runs registerLocalGroupName in a new AndroidScope and returns that scope so the caller can
 * cancel it; if the registration throws, GlobalStore is cleared and the loading flag is turned
 * off.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.PreferencesManager

fun catchLocalGroupName(
    manager: PreferencesManager,
    databaseType: MutableState<String>,
    name: String,
    groupName: MutableState<String>,
    onSuccess: () -> Unit,
    loading: MutableState<Boolean>,
): AndroidScope {
    return scope {
        registerLocalGroupName(
            manager = manager,
            databaseType = databaseType,
            name = name,
            groupName = groupName,
            onSuccess = onSuccess
        )
    }.catch {
        GlobalStore.clear()
        // Only the failure path resets loading; on success this function leaves it unchanged.
        loading.value = false
    }
}
