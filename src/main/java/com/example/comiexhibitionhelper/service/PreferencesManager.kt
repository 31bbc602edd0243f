package com.example.comiexhibitionhelper.service

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.example.comiexhibitionhelper.dataStore

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class PreferencesManager(val context: Context) {

  /**
   * Reads one snapshot of the store and returns null when the key was never written.
   */
  suspend fun getString(key: String): String? {
    val key = stringPreferencesKey(key)
    return context.dataStore.data.map { preferences ->
      preferences[key]
    }.first()
  }

  /**
   * Overwrites any existing value for the key; the edit is applied as one DataStore transaction.
   */
  suspend fun editString(key: String, value: String) {
    val key = stringPreferencesKey(key)
    context.dataStore.edit { preferences ->
      preferences[key] = value
    }
  }

  /**
   * Stores the flag as "true" or "false", the form its readers (initOptionalSettings) compare with;
   * a failed write comes back as a failed Result.
   */
  suspend fun saveBoolean(key: String, value: Boolean): Result<Unit> = runCatching { editString(key, value.toString()) }

  companion object {
    val KEY_PRINT_WHEN_CREATING_TICKET = PreferencesKeys.PrintWhenCreatingTicket.value
  }
}
