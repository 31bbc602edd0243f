/*
 * Queries the local group DAO by name; a match stores its id in GlobalStore and reports true,
 * while no match or no open db reports false.
 */
package com.example.comiexhibitionhelper.ui.pages

import android.util.Log
import com.example.comiexhibitionhelper.data.model.GlobalStore

suspend fun whenDbConnected(name: String, onSuccess: (Boolean) -> Unit) {
    val group =
        GlobalStore.db.value?.groupDao()?.getByName(name)
    Log.i("db", "group:${group}")

    if (group != null) {
        GlobalStore.groupId.value = group.id!!
        onSuccess(true)
    } else {
        onSuccess(false)
    }
}
