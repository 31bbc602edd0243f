package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.Group
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.saveLocalGroupName(
    name: String,
    groupName: MutableState<String>,
    preferencesManager: PreferencesManager,
) {
    // Effect is null only when no database is open; then nothing else is updated.
    val effect = GlobalStore.db.value?.groupDao()?.update(Group(GlobalStore.groupId.value, name))
    if (effect != null) {
        GlobalStore.groupName.value = name
        groupName.value = name
        // Saved under the local key, separate from the server group name.
        preferencesManager.editString(PreferencesKeys.LocalGroupName.value, name)
    }
}
