/*
 * Persists the Bluetooth toggle as the string "true" or "false" under the EnableBlueTooth
 * preference key.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager

suspend fun enableBlueToothSwitch(manager: PreferencesManager,value:Boolean){
    manager.editString(PreferencesKeys.EnableBlueTooth.value, value.toString())
}
