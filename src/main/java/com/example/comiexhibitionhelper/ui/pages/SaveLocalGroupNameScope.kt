/*
 * Runs saveLocalGroupName in a scope and returns that scope so the caller can cancel it; unlike
 * renameGroup, it attaches no error handler.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.runtime.MutableState
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.service.PreferencesManager

fun saveLocalGroupNameScope(
    name: String,
    groupName: MutableState<String>,
    preferencesManager: PreferencesManager,
): AndroidScope = scope {
    saveLocalGroupName(name, groupName, preferencesManager)
}
