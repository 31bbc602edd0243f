// Stand-in for the ESC/POS thermal printer library: a small working replacement written from the members this app
// calls. Lists the paired Bluetooth devices that are printers.
package com.dantsu.escposprinter.connection.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass

class BluetoothPrintersConnections {
  /**
   * A connection (not yet opened) for each bonded device whose Bluetooth class is of the imaging major class, where
   * printers belong; null when there is no adapter or no permission to read its bonded devices.
   */
  val list: Array<BluetoothConnection>?
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    get() {
      val adapter = BluetoothAdapter.getDefaultAdapter() ?: return null
      val bonded = try { adapter.bondedDevices } catch (e: SecurityException) { return null }
      return bonded.orEmpty()
        .filter { it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING }
        .map { BluetoothConnection(it) }
        .toTypedArray()
    }
}
