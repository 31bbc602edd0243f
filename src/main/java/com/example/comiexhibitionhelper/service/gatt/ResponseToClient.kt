/*
 * Contract that startServer passes into DoujinGattServerCallback. Implementers receive a nullable
 * value, the device, the request id and the characteristic.
 */
package com.example.comiexhibitionhelper.service.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic

interface ResponseToClient {
    fun gattServerCallback(
        value: ByteArray?,
        device: BluetoothDevice,
        requestId: Int,
        characteristic: BluetoothGattCharacteristic
    )
}
