package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.drake.net.Post
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.Group
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the name locally, then creates the server group only when res is false, and calls
 * onSuccess only if no step throws.
 */
suspend fun CoroutineScope.saveGroupName(
    manager: PreferencesManager,
    name : String,
    res: Boolean,
    groupName: MutableState<String?>,
    onSuccess: () -> Unit,
) {
    manager.editString(
        PreferencesKeys.GroupName.value,
        name
    )
    // Register the group on the server unless it already exists there
    if (!res) {
        val it = Post<Group>("group") {
            json("name" to groupName.value)
        }.await()

        // The cast throws if the returned id is not an Int, so the global id and name are then
        // left unset.
        GlobalStore.groupId.value = it.id as Int
        GlobalStore.groupName.value = groupName.value
    }
    onSuccess()
}
