/*
 * Saves each scanned BLE device that has both a name and an address to the local database, then
 * asks the BLE manager to connect every device in the list, including unnamed ones. A successful
 * connection adds a named, addressed device to the view model's connected list, and then the
 * callback reports the device.
 */
package com.example.comiexhibitionhelper.data.model

import android.annotation.SuppressLint
import android.util.Log
import com.bhm.ble.BleManager
import com.bhm.ble.device.BleDevice
import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice

@SuppressLint("MissingPermission")
suspend fun connectDevices(devices: List<BleDevice>, vm: BlueToothVM, onDeviceConnect:(device:BleDevice)->Unit){
    // If the database or its DAO is null, res is null and the block below is skipped, so no
    // connection is attempted.
    val res=(GlobalStore.db.value)?.blueToothDao()?.insertDevice(*(devices.filter { !it.deviceName.isNullOrEmpty() && !it.deviceAddress.isNullOrEmpty()} .map { BlueToothDevice(it.deviceAddress as String,it.deviceName as String) }).toTypedArray())
    res?.let {
        for (r in it){
            Log.println(Log.INFO,"bt",r.toString())
        }
        // Connections are only requested here; results arrive later in the callbacks.
        for (device in devices){
            BleManager
                .get()
                .connect(device) { onConnectSuccess { _, _ ->
                    if(!device.deviceAddress.isNullOrEmpty() && !device.deviceName.isNullOrEmpty()){
                        // Runs once the device is connected. An address already in the list is
                        // not added twice, but the callback still fires.
                        if(vm._connectedDeviceList.value.any { device.deviceAddress==it.address })
                        {
                            onDeviceConnect(device)
                            return@onConnectSuccess
                        }
                        vm._connectedDeviceList.value.add(BlueToothDevice(device.deviceAddress,device.deviceName))
                    }
                    onDeviceConnect(device)
                } }
        }
    }

}
