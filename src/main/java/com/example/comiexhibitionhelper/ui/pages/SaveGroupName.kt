package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.drake.net.Post
import com.drake.net.internal.NetDeferred
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.Group
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

suspend fun CoroutineScope.saveGroupName(
    groupName: MutableState<String>,
    preferencesManager: PreferencesManager,
    name: String
) {
    // The blocking call runs on IO; SupervisorJob keeps its failure from cancelling the caller's
    // scope before await rethrows it.
    val group = NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
        postGroup(path = "group/${GlobalStore.groupId.value}") {
            json("name" to name)
        }
    }).await()
    // The name returned by the server, not the requested one, is written to the global store, the
    // UI state and preferences.
    GlobalStore.groupName.value = group.name
    groupName.value = group.name
    preferencesManager.editString(PreferencesKeys.GroupName.value, group.name)
}

/**
 * Stores the name locally, then creates the server group only when groupExists is false, and calls
 * onSuccess only if no step throws.
 */
suspend fun CoroutineScope.registerGroupName(
    manager: PreferencesManager,
    name : String,
    groupExists: Boolean,
    groupName: MutableState<String>,
    onSuccess: () -> Unit,
) {
    manager.editString(
        PreferencesKeys.GroupName.value,
        name
    )
    // Register the group on the server unless it already exists there
    if (!groupExists) {
        val group = Post<Group>("group") {
            json("name" to groupName.value)
        }.await()

        // The cast throws if the server returned no id (id is an Int?), so the global id and name
        // are then left unset.
        GlobalStore.groupId.value = group.id as Int
        GlobalStore.groupName.value = groupName.value
    }
    onSuccess()
}
