/*
 * Runs the Bluetooth LE peripheral side through three top-level variables that these functions
 * share. startServer opens gattServer with the given ResponseToClient wrapped in
 * DoujinGattServerCallback. It then starts connectable advertising and keeps its
 * DoujinAdvertiseCallback, whose success handler calls addService. stopAdvertise later hands that
 * kept callback back to the advertiser. Both entry points return silently when the checked
 * permission is not granted.
 */
package com.example.comiexhibitionhelper.service.gatt

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.example.comiexhibitionhelper.data.model.GlobalStore
import java.util.UUID

var gattServer: BluetoothGattServer? = null
var advertiser: BluetoothLeAdvertiser? = null

// 停止广播时必须传入开启广播时使用的同一个回调
private var advertiseCallback: DoujinAdvertiseCallback? = null

fun startServer(context: Context, gattServerCallback: ResponseToClient) {
    val settings: AdvertiseSettings = AdvertiseSettings.Builder()
        .setConnectable(true)
        .setTimeout(0)
        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
        .build()
    val advertiseData: AdvertiseData = AdvertiseData.Builder()
        .setIncludeDeviceName(true)
        .setIncludeTxPowerLevel(true)
        .build()

    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val bluetoothAdapter = bluetoothManager.adapter

    // Below Android 12 (S) the location permission is checked, and from S on BLUETOOTH_CONNECT is
    // checked. Without it, nothing is opened or started.
    val perm =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            Manifest.permission.ACCESS_FINE_LOCATION
        else
            Manifest.permission.BLUETOOTH_CONNECT
    if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
        return
    }
    // The advertise data includes the device name, so scanners see this. For example, a group
    // named ABC gives Doujin-Ledger-ABC.
    bluetoothAdapter.name = "Doujin-Ledger-${GlobalStore.groupName.value}"
    // The server is opened before advertising starts because addService, called from the advertise
    // success callback, writes into gattServer.
    gattServer = bluetoothManager.openGattServer(context, DoujinGattServerCallback(gattServerCallback))
    advertiser = bluetoothAdapter.bluetoothLeAdvertiser
    advertiser?.startAdvertising(settings, advertiseData, DoujinAdvertiseCallback().also { advertiseCallback = it })
}

//添加服务
fun addService() {
    val gattService = BluetoothGattService(
        UUID.fromString(uuidService),
        BluetoothGattService.SERVICE_TYPE_PRIMARY
    )
    gattService.addCharacteristic(
        BluetoothGattCharacteristic(UUID.fromString(uuidNotify),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY + BluetoothGattCharacteristic.PROPERTY_READ + BluetoothGattCharacteristic.PROPERTY_WRITE ,
            BluetoothGattCharacteristic.PERMISSION_READ + BluetoothGattCharacteristic.PERMISSION_WRITE))
    // Does nothing if startServer has not opened a server.
    gattServer?.addService(gattService)
}

// 停止广播
fun stopAdvertise(context: Context) {
    val perm =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            Manifest.permission.ACCESS_FINE_LOCATION
        else
            Manifest.permission.BLUETOOTH_CONNECT
    if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
        return
    }
    // Does nothing when startServer never reached startAdvertising.
    advertiseCallback?.let { advertiser?.stopAdvertising(it) }
}
