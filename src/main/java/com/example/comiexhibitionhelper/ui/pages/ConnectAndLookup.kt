/*
 * Looks a group up by name in the local database, opening that database first when GlobalStore has
 * none, with whenDbConnected reporting the result.
 */
package com.example.comiexhibitionhelper.ui.pages

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.connectLocalDatabase

suspend fun connectAndLookup(
    context: Context,
    localDatabaseAddress: MutableState<String>,
    name: String,
    onSuccess: (Boolean) -> Unit
) {
    val lookup = {
        Log.i("db", "db:${GlobalStore.db.value}")
        Log.i("db", "name:${name}")
        scope { whenDbConnected(name, onSuccess) }
    }
    // With no db yet, lookup is deferred to onConnected so the query waits for the connection.
    if (GlobalStore.db.value == null) {
        connectLocalDatabase(
            context, localDatabaseAddress.value,
            onConnected = {
                lookup()
            })
    } else {
        lookup()
    }
}
