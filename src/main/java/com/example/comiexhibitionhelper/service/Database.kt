/*
 * Builds Room databases and publishes them through the `GlobalStore` holders. Each connect
 * function assigns the built instance before invoking `onConnected`, so the callback always sees
 * the new value. `checkAndConnectLocalDatabase` reads saved preferences and connects only when the
 * type is local and an address is stored.
 */
package com.example.comiexhibitionhelper.service

import android.content.Context
import androidx.room.Room
import com.example.comiexhibitionhelper.data.model.GlobalStore

suspend fun connectLocalDatabase(context: Context, name: String, onConnected: () -> Unit = {}) {
    GlobalStore.db.value = Room.databaseBuilder(
        context,
        AppDatabase::class.java, name
    ).build()
    onConnected()
}


suspend fun connectBlueToothDatabase(context: Context, onConnected: () -> Unit = {}) {
    GlobalStore.btdb.value = Room.databaseBuilder(
        context,
        BlueToothDatabase::class.java, "bluetooth"
    ).build()
    onConnected()
}

suspend fun checkAndConnectLocalDatabase(context: Context) {

    // Skips a second connection once a local database is already set.
    if (GlobalStore.db.value != null) {
        return
    }
    val preferencesManager = PreferencesManager(context)
    val databaseType = preferencesManager.getString(PreferencesKeys.DatabaseType.value)
    // A missing preference (null) also returns here, since null never equals "local".
    if (databaseType != DatabaseType.Local.value) {
        return
    }
    val localDatabaseAddress =
        preferencesManager.getString(PreferencesKeys.LocalDatabaseAddress.value)
    if (localDatabaseAddress.isNullOrEmpty()) {
        return
    }
    // The stored address is passed as the Room database name.
    connectLocalDatabase(context, localDatabaseAddress)
}
