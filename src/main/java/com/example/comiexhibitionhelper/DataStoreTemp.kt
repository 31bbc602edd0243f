package com.example.comiexhibitionhelper

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// TEMPORARY: the same declaration as MainActivity.kt's, so that the data layer compiles while MainActivity.kt is still
// out of the build. Delete this file when MainActivity.kt leaves build/excludes.txt.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore("settings")
