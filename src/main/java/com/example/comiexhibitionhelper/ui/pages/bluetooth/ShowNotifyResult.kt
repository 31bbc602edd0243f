/*
 * Logs a notify payload, then stores it, decoded with the platform default charset, in testTextMap
 * under the device address, skipping null or empty addresses.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import android.util.Log

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.bhm.ble.device.BleDevice

suspend fun showNotifyResult(result: ByteArray,device: BleDevice, testTextMap: SnapshotStateMap<String, String>){
    Log.println(Log.INFO,"bnt",result.toString())
    device.deviceAddress?.let {
        if(it.isNotEmpty()){
            testTextMap[it] = String(result)
        }
    }
}
