/*
 * Fetches a group from the group/by-name endpoint, passing name as a query parameter, and reports
 * through onSuccess whether one came back.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.drake.net.Get
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.Group
import kotlinx.coroutines.CoroutineScope

suspend fun lookupGroupByName(
    scope: CoroutineScope,
    name: String,
    onSuccess: (Boolean) -> Unit,
    loading: MutableState<Boolean>
) {
    val deferred = scope.Get<Group?>("group/by-name") {
        param("name", name)
    }
    val group = deferred.await()
    if (group != null) {
        // A null id throws here, which the catch in groupNameScope turns into clearing
        // GlobalStore.
        GlobalStore.groupId.value = group.id!!
        onSuccess(true)
    } else {
        loading.value = false
        onSuccess(false)
    }
}
