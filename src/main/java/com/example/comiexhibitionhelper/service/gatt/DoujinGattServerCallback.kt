/*
 * Bluetooth GATT server callback that logs connection changes, answers reads from the
 * characteristic's stored value and passes each write to a ResponseToClient before acknowledging
 * it. Every reply goes through gattServer, so while that is null no reply is sent.
 */
package com.example.comiexhibitionhelper.service.gatt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServerCallback
import android.util.Log

/**
 * Hands every characteristic write to cb and, when the client waits for it, answers it with
 * success, echoing the written bytes. Reads get the characteristic's current value.
 */
@SuppressLint("MissingPermission")
class DoujinGattServerCallback(val cb: ResponseToClient) : BluetoothGattServerCallback() {
  override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
    super.onConnectionStateChange(device, status, newState)
    Log.println(Log.INFO, "bnt", "连接状态: ${device?.address} $newState")
  }

  /**
   * characteristic.value is the deprecated platform getter, and the annotation only silences that
   * warning. The whole stored array is sent, together with the client's offset.
   */
  @Suppress("DEPRECATION")
  override fun onCharacteristicReadRequest(
    device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic
  ) {
    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.value)
  }

  override fun onCharacteristicWriteRequest(
    device: BluetoothDevice,
    requestId: Int,
    characteristic: BluetoothGattCharacteristic,
    preparedWrite: Boolean,
    responseNeeded: Boolean,
    offset: Int,
    value: ByteArray?
  ) {
    // cb runs before the reply, so the acknowledgement goes out only after it returns. If it
    // throws, the request gets no reply.
    cb.gattServerCallback(value, device, requestId, characteristic)
    if (responseNeeded) {
      gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
    }
  }
}
