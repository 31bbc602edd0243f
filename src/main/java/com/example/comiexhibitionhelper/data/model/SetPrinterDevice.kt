/*
 * Stores the device behind an ESC/POS Bluetooth connection in the database, tagged as a printer,
 * then refreshes the view model's printer list.
 */
package com.example.comiexhibitionhelper.data.model

import android.annotation.SuppressLint
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice
import com.example.comiexhibitionhelper.service.gatt.BlueToothDeviceType

@SuppressLint("MissingPermission")
suspend fun setPrinterDevice(connection: BluetoothConnection,vm:BlueToothVM){
    val res=(GlobalStore.db.value)?.blueToothDao()?.insertDevice(BlueToothDevice(connection.device.address,connection.device.name, BlueToothDeviceType.Printer.value))
    // Skipped when the database is unavailable, because res is then null.
    res?.let {
        vm.getConnectedPrinters()
    }
}
