// Stand-in for the BLE helper library: a small working replacement written from the members this app calls.
// The DSL builders handed to BleManager: each onX { } stores a handler that BleManager calls, on the main thread,
// when that event really happens.
package com.bhm.ble.callback

import android.bluetooth.BluetoothGatt
import com.bhm.ble.device.BleDevice

class BleScanCallback {
  internal var scanStart: (() -> Unit)? = null
  internal var leScan: ((bleDevice: BleDevice, currentScanCount: Int) -> Unit)? = null
  internal var scanComplete: ((bleDeviceList: List<BleDevice>, bleDeviceDuplicateRemovalList: List<BleDevice>) -> Unit)? = null
  internal var scanFail: ((throwable: Throwable) -> Unit)? = null

  fun onScanStart(value: () -> Unit) { scanStart = value }

  /** Each scan result; currentScanCount is the number of distinct devices found so far. */
  fun onLeScan(value: (bleDevice: BleDevice, currentScanCount: Int) -> Unit) { leScan = value }

  /** Every result of the scan in order, and one entry per device (its latest result). */
  fun onScanComplete(value: (bleDeviceList: List<BleDevice>, bleDeviceDuplicateRemovalList: List<BleDevice>) -> Unit) {
    scanComplete = value
  }

  fun onScanFail(value: (throwable: Throwable) -> Unit) { scanFail = value }
}

class BleConnectCallback {
  internal var connectStart: (() -> Unit)? = null
  internal var connectSuccess: ((bleDevice: BleDevice, gatt: BluetoothGatt?) -> Unit)? = null
  internal var connectFail: ((bleDevice: BleDevice, throwable: Throwable) -> Unit)? = null
  internal var disConnected: ((isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt?, status: Int) -> Unit)? = null

  fun onConnectStart(value: () -> Unit) { connectStart = value }

  /** Connected and its services discovered, so notify and writeData can be used. */
  fun onConnectSuccess(value: (bleDevice: BleDevice, gatt: BluetoothGatt?) -> Unit) { connectSuccess = value }

  fun onConnectFail(value: (bleDevice: BleDevice, throwable: Throwable) -> Unit) { connectFail = value }

  /** A connection ended: by disConnect (isActiveDisConnected true) or by the device or the link. */
  fun onDisConnected(value: (isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt?, status: Int) -> Unit) {
    disConnected = value
  }
}

class BleNotifyCallback {
  internal var notifySuccess: (() -> Unit)? = null
  internal var notifyFail: ((bleDevice: BleDevice, throwable: Throwable) -> Unit)? = null
  internal var characteristicChanged: ((data: ByteArray) -> Unit)? = null

  fun onNotifySuccess(value: () -> Unit) { notifySuccess = value }

  fun onNotifyFail(value: (bleDevice: BleDevice, throwable: Throwable) -> Unit) { notifyFail = value }

  /** Each value the device notifies on the characteristic. */
  fun onCharacteristicChanged(value: (data: ByteArray) -> Unit) { characteristicChanged = value }
}

class BleWriteCallback {
  internal var writeSuccess: ((bleDevice: BleDevice, data: ByteArray) -> Unit)? = null
  internal var writeFail: ((bleDevice: BleDevice, throwable: Throwable) -> Unit)? = null

  fun onWriteSuccess(value: (bleDevice: BleDevice, data: ByteArray) -> Unit) { writeSuccess = value }

  fun onWriteFail(value: (bleDevice: BleDevice, throwable: Throwable) -> Unit) { writeFail = value }
}
