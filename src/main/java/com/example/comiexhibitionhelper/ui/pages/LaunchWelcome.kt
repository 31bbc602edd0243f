/*
 * Startup step for the welcome screen: checks that the required settings are present, then
 * resolves the group name through the supplied getGroupName and either navigates to tickets or
 * stops the loading indicator.
 */
package com.example.comiexhibitionhelper.ui.pages

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.checkRequiredSettings

suspend fun launchWelcome(
    preferencesManager: PreferencesManager,
    groupName: MutableState<String>,
    databaseType: MutableState<String>,
    remoteDatabaseAddress: MutableState<String>,
    remoteToken: MutableState<String>,
    localDatabaseAddress: MutableState<String>,
    getGroupName: (name: String, context: Context, onSuccess: (Boolean) -> Unit) -> AndroidScope,
    context: Context,
    loading: MutableState<Boolean>,
    toTickets: () -> Unit
) {
    if (
        checkRequiredSettings(
            preferencesManager,
            groupName,
            databaseType,
            remoteDatabaseAddress,
            remoteToken,
            localDatabaseAddress
        )
    ) {
        // Looks up GlobalStore.groupName, not the groupName state passed in; navigation happens
        // only on a true result, anything else just ends loading.
        getGroupName(GlobalStore.groupName.value, context){
            Log.i("db", "GroupId:${GlobalStore.groupId.value}")
            if (it) {
                toTickets()
            } else {
                loading.value = false
            }
        }
    } else {
        // Missing settings end loading here without attempting any lookup.
        loading.value = false
    }
}
