/*
 * Chains two asynchronous steps: getGroupName looks the name up, and its callback starts a
 * separate scope that registers the group. If that registration fails, GlobalStore is cleared, the
 * error goes to handleError and loading ends.
 */
package com.example.comiexhibitionhelper.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.PreferencesManager

fun loadGroupName(
    getGroupName: (String, Context?, (Boolean) -> Unit) -> AndroidScope,
    name: String,
    manager: PreferencesManager,
    groupName: MutableState<String>,
    onSuccess: () -> Unit,
    loading: MutableState<Boolean>,
): AndroidScope {
    // The lookup's result groupExists decides whether registerGroupName posts a new group. The returned scope
    // lets the caller cancel the lookup.
    return getGroupName(name, null) { groupExists ->
        scope {
            // This inner registration scope is created inside the callback and is not the one
            // returned to the caller.
            registerGroupName(
                manager = manager,
                name = name,
                groupExists = groupExists,
                groupName = groupName,
                onSuccess = onSuccess,
            )
        }.catch { err ->
            GlobalStore.clear()
            handleError(err)
            loading.value = false
        }
    }
}
