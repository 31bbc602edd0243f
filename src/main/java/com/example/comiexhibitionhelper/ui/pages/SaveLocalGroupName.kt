/*
 * Renames or registers the group in the local Room database and copies the name into GlobalStore,
 * preferences and, when renaming, the caller's Compose state. Renaming updates the row for the
 * current groupId. Registering saves the name under the remote or local key, then either reuses
 * the id of a row with that name or inserts a new row, and finally calls onSuccess.
 */
package com.example.comiexhibitionhelper.ui.pages

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.Group
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.saveLocalGroupName(
    name: String,
    groupName: MutableState<String>,
    preferencesManager: PreferencesManager,
) {
    val effect = GlobalStore.db.value?.groupDao()?.update(Group(GlobalStore.groupId.value, name))
    // effect is null when no database is open; then nothing in memory or in preferences changes.
    if (effect != null) {
        GlobalStore.groupName.value = name
        groupName.value = name
        preferencesManager.editString(PreferencesKeys.LocalGroupName.value, name)
    }
}

suspend fun registerLocalGroupName(
    manager: PreferencesManager,
    databaseType: MutableState<String>,
    name : String,
    groupName: MutableState<String>,
    onSuccess: () -> Unit,
) {
    Log.println(Log.INFO, "succ", "setGroupName")
    manager.editString(
        (when (databaseType.value == DatabaseType.Remote.value) {
            true -> PreferencesKeys.GroupName
            false -> PreferencesKeys.LocalGroupName
        }).value,
        name
    )
    val existing = GlobalStore.db.value?.groupDao()?.getByName(name)
    if (existing != null) {
        // An existing row reuses its id.
        GlobalStore.groupId.value = existing.id as Int
        // The name comes from the groupName state, not from the name parameter.
        GlobalStore.groupName.value = groupName.value
    } else {
        val newId = GlobalStore.db.value?.groupDao()?.create(Group(name = name))
        // -1 is stored when no id came back, for example when no database is open.
        GlobalStore.groupId.value = newId?.toInt() ?: -1
        GlobalStore.groupName.value = groupName.value
    }
    Log.println(Log.INFO, "succ", "setGroupName success")
    onSuccess()
}
