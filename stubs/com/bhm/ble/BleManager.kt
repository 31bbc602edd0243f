// Stand-in for the BLE helper library: a small working replacement written from the members this app calls.
// Scans with the adapter's BluetoothLeScanner, connects with BluetoothDevice.connectGatt (then discovers services),
// enables notifications (setCharacteristicNotification plus the 0x2902 descriptor when the characteristic has one)
// and writes characteristics through BluetoothGatt. Every DSL handler runs on the main thread when its event happens.
package com.bhm.ble

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bhm.ble.callback.BleConnectCallback
import com.bhm.ble.callback.BleNotifyCallback
import com.bhm.ble.callback.BleScanCallback
import com.bhm.ble.callback.BleWriteCallback
import com.bhm.ble.device.BleDevice
import java.util.UUID
import java.util.concurrent.TimeoutException

@SuppressLint("MissingPermission")
class BleManager private constructor() {
  companion object {
    private val instance = BleManager()

    @JvmStatic
    fun get(): BleManager = instance

    /** Client Characteristic Configuration descriptor, which turns a characteristic's notifications on. */
    private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
  }

  private var application: Application? = null
  private var options = BleOptions()
  private var scan: Scan? = null
  private val links = HashMap<String, Link>()

  private fun post(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
  }

  private fun postDelayed(delay: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, delay)
  }

  private fun adapter(): BluetoothAdapter? =
    (application?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  fun init(application: Application, options: BleOptions? = null): BleManager {
    this.application = application
    this.options = options ?: BleOptions()
    return this
  }

  private inner class Scan(val callback: BleScanCallback, val scanner: BluetoothLeScanner) : ScanCallback() {
    val all = mutableListOf<BleDevice>()
    val unique = LinkedHashMap<String, BleDevice>()

    override fun onScanResult(callbackType: Int, result: ScanResult) {
      if (scan !== this) return
      val device = result.device
      val name = result.scanRecord?.deviceName ?: try { device.name } catch (e: SecurityException) { null }
      val bleDevice = BleDevice(device, name, device.address, result.rssi)
      all += bleDevice
      unique[device.address] = bleDevice
      val count = unique.size
      post { callback.leScan?.invoke(bleDevice, count) }
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
      results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
    }

    override fun onScanFailed(errorCode: Int) {
      if (scan !== this) return
      scan = null
      post { callback.scanFail?.invoke(IllegalStateException("BLE scan failed, error code $errorCode")) }
    }
  }

  fun startScan(bleScanCallback: BleScanCallback.() -> Unit) {
    val callback = BleScanCallback().apply(bleScanCallback)
    val adapter = adapter()
    val scanner = if (adapter?.isEnabled == true) adapter.bluetoothLeScanner else null
    if (scanner == null) {
      post { callback.scanFail?.invoke(IllegalStateException("Bluetooth is off, missing, or BleManager.init was not called")) }
      return
    }
    stopScan()
    val state = Scan(callback, scanner)
    scan = state
    post { callback.scanStart?.invoke() }
    try {
      scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), state)
    } catch (e: SecurityException) {
      scan = null
      post { callback.scanFail?.invoke(e) }
      return
    }
    postDelayed(options.scanMillisTimeOut) { if (scan === state) stopScan() }
  }

  /** Ends the running scan; its onScanComplete gets what was found. */
  fun stopScan() {
    val state = scan ?: return
    scan = null
    try { state.scanner.stopScan(state) } catch (_: RuntimeException) {}
    val all = state.all.toList()
    val unique = state.unique.values.toList()
    post { state.callback.scanComplete?.invoke(all, unique) }
  }

  private inner class Link(val device: BleDevice, val callback: BleConnectCallback) : BluetoothGattCallback() {
    var gatt: BluetoothGatt? = null
    var connected = false
    var closed = false
    val notifies = HashMap<UUID, BleNotifyCallback>()
    val pendingNotifies = HashMap<UUID, BleNotifyCallback>()
    val writes = HashMap<UUID, Pair<ByteArray, BleWriteCallback>>()

    fun drop() {
      closed = true
      if (links[device.deviceAddress] === this) links.remove(device.deviceAddress)
      gatt?.disconnect()
      gatt?.close()
    }

    fun fail(throwable: Throwable) {
      if (closed) return
      drop()
      post { callback.connectFail?.invoke(device, throwable) }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      this.gatt = gatt
      if (closed) return
      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
        if (!connected && !gatt.discoverServices()) fail(IllegalStateException("Service discovery could not start"))
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
        if (connected) {
          drop()
          post { callback.disConnected?.invoke(false, device, gatt, status) }
        } else {
          fail(IllegalStateException("Connection failed, GATT status $status"))
        }
      }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      if (closed || connected) return
      if (status != BluetoothGatt.GATT_SUCCESS) {
        fail(IllegalStateException("Service discovery failed, GATT status $status"))
        return
      }
      connected = true
      post { callback.connectSuccess?.invoke(device, gatt) }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
      if (descriptor.uuid != CCCD) return
      val uuid = descriptor.characteristic.uuid
      val notify = pendingNotifies.remove(uuid) ?: return
      if (status == BluetoothGatt.GATT_SUCCESS) {
        post { notify.notifySuccess?.invoke() }
      } else {
        notifies.remove(uuid)
        post { notify.notifyFail?.invoke(device, IllegalStateException("Enabling notify failed, GATT status $status")) }
      }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
      val notify = notifies[characteristic.uuid] ?: return
      val data = value.copyOf()
      post { notify.characteristicChanged?.invoke(data) }
    }

    @Deprecated("Called below Android 13")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
      onCharacteristicChanged(gatt, characteristic, characteristic.value ?: return)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      val (data, write) = writes.remove(characteristic.uuid) ?: return
      if (status == BluetoothGatt.GATT_SUCCESS) {
        post { write.writeSuccess?.invoke(device, data) }
      } else {
        post { write.writeFail?.invoke(device, IllegalStateException("Write failed, GATT status $status")) }
      }
    }
  }

  /** Connects and discovers the device's services; an address already connected reports success again. */
  fun connect(bleDevice: BleDevice, bleConnectCallback: BleConnectCallback.() -> Unit) {
    val callback = BleConnectCallback().apply(bleConnectCallback)
    post { callback.connectStart?.invoke() }
    val address = bleDevice.deviceAddress
    val app = application
    val device = bleDevice.deviceInfo
      ?: address?.takeIf { BluetoothAdapter.checkBluetoothAddress(it) }?.let { adapter()?.getRemoteDevice(it) }
    if (app == null || address == null || device == null) {
      post { callback.connectFail?.invoke(bleDevice, IllegalStateException("No device to connect, or BleManager.init was not called")) }
      return
    }
    links[address]?.let { old ->
      if (old.connected) {
        post { callback.connectSuccess?.invoke(bleDevice, old.gatt) }
        return
      }
      old.drop()
    }
    val link = Link(bleDevice, callback)
    links[address] = link
    try {
      link.gatt = device.connectGatt(app, false, link, BluetoothDevice.TRANSPORT_LE)
        ?: return link.fail(IllegalStateException("connectGatt gave no connection"))
    } catch (e: SecurityException) {
      link.fail(e)
      return
    }
    postDelayed(options.connectMillisTimeOut) {
      if (!link.connected) link.fail(TimeoutException("Connecting to $address timed out"))
    }
  }

  fun disConnect(bleDevice: BleDevice) {
    val link = links[bleDevice.deviceAddress] ?: return
    link.drop()
    post { link.callback.disConnected?.invoke(true, link.device, link.gatt, BluetoothGatt.GATT_SUCCESS) }
  }

  private fun characteristic(bleDevice: BleDevice, serviceUUID: String, characteristicUUID: String): Pair<Link, BluetoothGattCharacteristic> {
    val link = links[bleDevice.deviceAddress]?.takeIf { it.connected }
      ?: throw IllegalStateException("${bleDevice.deviceAddress} is not connected")
    val characteristic = link.gatt?.getService(UUID.fromString(serviceUUID))?.getCharacteristic(UUID.fromString(characteristicUUID))
      ?: throw IllegalStateException("No characteristic $characteristicUUID in service $serviceUUID")
    return link to characteristic
  }

  @Suppress("DEPRECATION")
  fun notify(bleDevice: BleDevice, serviceUUID: String, notifyUUID: String, bleNotifyCallback: BleNotifyCallback.() -> Unit) {
    val callback = BleNotifyCallback().apply(bleNotifyCallback)
    try {
      val (link, characteristic) = characteristic(bleDevice, serviceUUID, notifyUUID)
      val gatt = link.gatt!!
      if (!gatt.setCharacteristicNotification(characteristic, true)) throw IllegalStateException("Notify refused for $notifyUUID")
      link.notifies[characteristic.uuid] = callback
      val descriptor = characteristic.getDescriptor(CCCD)
      if (descriptor == null) {
        post { callback.notifySuccess?.invoke() }
        return
      }
      val value = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
      } else {
        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
      }
      link.pendingNotifies[characteristic.uuid] = callback
      val started = if (Build.VERSION.SDK_INT >= 33) {
        gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
      } else {
        descriptor.value = value
        gatt.writeDescriptor(descriptor)
      }
      if (!started) {
        link.pendingNotifies.remove(characteristic.uuid)
        link.notifies.remove(characteristic.uuid)
        throw IllegalStateException("Could not write the notify descriptor of $notifyUUID")
      }
    } catch (e: RuntimeException) {
      post { callback.notifyFail?.invoke(bleDevice, e) }
    }
  }

  @Suppress("DEPRECATION")
  fun writeData(bleDevice: BleDevice, serviceUUID: String, writeUUID: String, data: ByteArray, bleWriteCallback: BleWriteCallback.() -> Unit) {
    val callback = BleWriteCallback().apply(bleWriteCallback)
    try {
      val (link, characteristic) = characteristic(bleDevice, serviceUUID, writeUUID)
      val gatt = link.gatt!!
      val type = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
      } else {
        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
      }
      link.writes[characteristic.uuid] = data.copyOf() to callback
      val started = if (Build.VERSION.SDK_INT >= 33) {
        gatt.writeCharacteristic(characteristic, data, type) == BluetoothStatusCodes.SUCCESS
      } else {
        characteristic.writeType = type
        characteristic.value = data
        gatt.writeCharacteristic(characteristic)
      }
      if (!started) {
        link.writes.remove(characteristic.uuid)
        throw IllegalStateException("Could not write $writeUUID")
      }
    } catch (e: RuntimeException) {
      post { callback.writeFail?.invoke(bleDevice, e) }
    }
  }
}
