/*
 * Removes a stored device from the database only when its type marks it as a printer, then
 * refreshes the view model's printer list.
 */
package com.example.comiexhibitionhelper.data.model

import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice
import com.example.comiexhibitionhelper.service.gatt.BlueToothDeviceType

suspend fun deletePrinterDevice(device:BlueToothDevice ,vm:BlueToothVM){
    if(device.type != BlueToothDeviceType.Printer.value){
        return
    }
    val res=(GlobalStore.db.value)?.blueToothDao()?.deletePrinter(device)
    res?.let {
        vm.getConnectedPrinters()
    }
}
