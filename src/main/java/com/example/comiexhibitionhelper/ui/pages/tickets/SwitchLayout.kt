package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.runtime.MutableState
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager

suspend fun switchLayout(
    preferencesManager: PreferencesManager,res:String,layout: MutableState<String>,
){
    // Persist before updating the state, so the in-memory layout changes only after the preference
    // write returns without throwing.
    preferencesManager.editString(
        PreferencesKeys.SwitchLayout.value, res
    )
    layout.value = res
}
