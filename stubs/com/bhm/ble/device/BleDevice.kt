// Stand-in for the BLE helper library: a small working replacement written from the members this app calls.
// A device found by a scan (or made from a known address), with the android BluetoothDevice it wraps.
package com.bhm.ble.device

import android.bluetooth.BluetoothDevice

data class BleDevice(
  val deviceInfo: BluetoothDevice?,
  val deviceName: String?,
  val deviceAddress: String?,
  val rssi: Int? = null
)
