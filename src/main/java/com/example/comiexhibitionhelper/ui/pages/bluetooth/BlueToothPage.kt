/*
 * Builds the Bluetooth communication page and the helpers its list rows call. Scanned devices flow
 * from BleManager's scan callbacks into a state list, kept free of repeated addresses, while each
 * row's state lives in maps keyed by device address: connectedMap holds False, Loading or True,
 * testTextMap holds test replies and errors, and gattMap holds the connections a test opens. The
 * connect action stores the device through connectDevices and marks it True in that call's
 * callback. The test action connects, subscribes to notifications and only then writes. The GATT
 * server itself is started by initBle, not by this page.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.bhm.ble.BleManager
import com.bhm.ble.device.BleDevice
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.connectDevices
import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.gatt.ResponseToClient
import com.example.comiexhibitionhelper.service.gatt.startServer
import com.example.comiexhibitionhelper.service.gatt.uuidNotify
import com.example.comiexhibitionhelper.service.gatt.uuidService

/**
 * Starts Bluetooth communication: the BLE helper (for connecting to other phones) and the GATT
 * server that other phones write to, whose writes go to responseToClient. Without the permissions
 * the server needs nothing is served.
 */
fun initBle(application: Application?, context: Context, responseToClient: ResponseToClient) {
  // BleManager is set up only when an Application is given, but the server below is started either
  // way.
  application?.let { BleManager.get().init(it) }
  // Only a SecurityException is caught and logged under the tag "bnt"; any other failure of
  // startServer reaches the caller.
  try {
    startServer(context, responseToClient)
  } catch (e: SecurityException) {
    Log.println(Log.INFO, "bnt", "服务端开启失败: ${e.message}")
  }
}

/** The MAC address "AA:BB:CC:DD:EE:FF" read as one number. */
fun BlueToothDevice.toRawMacAddressLong(): Long = address.replace(":", "").toLong(16)

/** The address as shown under the device name. */
val BlueToothDevice.toStringFormat: String
  get() = address.uppercase()

/**
 * A null or empty address is ignored; otherwise the entry is set to False even if it was Loading
 * or True.
 */
fun initConnectState(connectedMap: SnapshotStateMap<String, ConnectState>, address: String?) {
  if (!address.isNullOrEmpty()) connectedMap[address] = ConnectState.False
}

/** Connects the scanned device and stores it; its state goes from Loading to True once connected. */
fun connectDeviceClick(
  vm: BlueToothVM,
  item: BleDevice,
  connectedMap: SnapshotStateMap<String, ConnectState>,
  testTextMap: SnapshotStateMap<String, String>,
): () -> Unit = {
  val address = item.deviceAddress
  if (!address.isNullOrEmpty()) {
    // Loading is set before the coroutine starts, so the row shows 连接中 at once; only the callback
    // given to connectDevices moves it on to True.
    connectedMap[address] = ConnectState.Loading
    scope {
      connectDevices(listOf(item), vm) {
        connectedMap[address] = ConnectState.True
        // Dropping the entry clears any earlier test reply or error for this device, so the row
        // shows only its state.
        testTextMap.remove(address)
      }
    }
  }
}

@Composable
fun deviceHeadline(item: BleDevice) {
  // The title falls back from name to address, then to an empty string when both are null.
  Text(item.deviceName ?: item.deviceAddress ?: "", fontSize = 16.sp)
}

@Composable
fun connectedSupportingText(state: ConnectState?, testTextMap: SnapshotStateMap<String, String>, item: BleDevice) {
  // A null state, for a device that has no entry yet, reads the same as False.
  val stateText = when (state) {
    ConnectState.True -> "已连接"
    ConnectState.Loading -> "连接中"
    else -> "未连接"
  }
  // The test text follows the state after a space: state True with the entry "ok" gives "已连接 ok",
  // and with no entry the text ends in a space.
  Text("$stateText ${testTextMap[item.deviceAddress] ?: ""}", fontSize = 12.sp)
}

/**
 * Sends "test" to the device's GATT server and shows what it notifies back. The connection made
 * (or already there) is kept in the gatt map.
 */
fun connectTestClick(
  item: BleDevice,
  gattMap: State<SnapshotStateMap<String, BluetoothGatt>>,
  testTextMap: SnapshotStateMap<String, String>,
): () -> Unit = {
  val address = item.deviceAddress ?: ""
  BleManager.get().connect(item) {
    // A null deviceAddress was turned into "", so such a device's connection and messages are kept
    // under that key.
    onConnectSuccess { _, gatt ->
      gatt?.let { gattMap.value[address] = it }
      // The write waits for onNotifySuccess, so the subscription is in place before the server can
      // answer the "test" write.
      BleManager.get().notify(item, uuidService, uuidNotify) {
        // Each notified value is handled in its own coroutine started by scope.
        onCharacteristicChanged { data -> scope { showNotifyResult(data, item, testTextMap) } }
        onNotifySuccess {
          BleManager.get().writeData(item, uuidService, uuidNotify, "test".toByteArray()) {
            // Failures are written to the same testTextMap entry the reply uses, with a fallback
            // text when the exception has no message.
            onWriteFail { _, e -> testTextMap[address] = e.message ?: "发送失败" }
          }
        }
        onNotifyFail { _, e -> testTextMap[address] = e.message ?: "发送失败" }
      }
    }
    // A failed connection leaves gattMap untouched, since only onConnectSuccess stores a gatt.
    onConnectFail { _, e -> testTextMap[address] = e.message ?: "连接失败" }
  }
}

/**
 * Bluetooth communication between phones (local database only): the switch that starts the GATT
 * server with the Tickets page, the stored devices, and a scan for nearby ones to connect and test.
 */
@Composable
fun BlueToothPage(context: AppUIContext = AppUIContext(rememberNavController(), PaddingValues())) {
  // The local context is needed for the preferences store created below.
  val ctx = LocalContext.current
  val vm = viewModel<BlueToothVM>()
  // Not wrapped in remember, so a new PreferencesManager is made on every recomposition.
  val manager = PreferencesManager(ctx)
  // The switch's starting value is copied from GlobalStore once; remember keeps the local copy, so
  // later store changes made elsewhere do not move the switch.
  val enabled = remember { mutableStateOf(GlobalStore.enableBlueTooth.value) }
  val devices = remember { mutableStateListOf<BleDevice>() }
  val scanning = remember { mutableStateOf(false) }
  val connectedMap = remember { mutableStateMapOf<String, ConnectState>() }
  val testTextMap = remember { mutableStateMapOf<String, String>() }
  // The map sits inside a State so row content can be handed the State, while the map itself is
  // changed in place.
  val gattMap = remember { mutableStateOf(mutableStateMapOf<String, BluetoothGatt>()) }
  val connectDeviceList = vm.connectedDeviceList.collectAsState()
  // null means nothing is selected; the TextButton next to the scan button resets it.
  val selectInput = remember { mutableStateOf<Long?>(null) }
  // Below Android 12 a BLE scan needs fine location; from Android 12 on it needs the three
  // Bluetooth runtime permissions instead.
  val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
  } else {
    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
  }
  // The result callback is empty, so nothing on the page depends on whether the permissions were
  // granted.
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

  Scaffold(topBar = { TopAppBar(title = { Text("蓝牙通信") }, modifier = Modifier.shadow(6.dp)) }) { pdv ->
    Column(modifier = Modifier.fillMaxSize().padding(pdv).padding(horizontal = 24.dp)) {
      Row(
        modifier = Modifier.fillMaxWidth().height(60.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The switch updates the local state and GlobalStore at once, then saves the choice in a
        // coroutine.
        Text("启用蓝牙通信")
        // Takes effect on the next visit of the Tickets page, which starts the server.
        Switch(enabled.value, onCheckedChange = {
          enabled.value = it
          GlobalStore.enableBlueTooth.value = it
          if (it) launcher.launch(permissions)
          scope { enableBlueToothSwitch(manager, it) }
        })
      }
      HorizontalDivider()
      // launchSingleTop keeps repeated taps from stacking copies of the printer page.
      Row(
        modifier = Modifier.fillMaxWidth().height(60.dp)
          .clickable { context.controller.navigate(Routes.BlueToothPrinter.value) { launchSingleTop = true } },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The chevron marks the row as leading to another page.
        PrinterLabel()
        Icon(Icons.Filled.ChevronRight, null)
      }
      HorizontalDivider()
      Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Disabled while scanning, so a second scan cannot start before onScanComplete or
        // onScanFail sets scanning back to false.
        Button(enabled = !scanning.value, shape = RoundedCornerShape(4.dp), onClick = {
          launcher.launch(permissions)
          context.getApplication?.let { BleManager.get().init(it) }
          scanning.value = true
          BleManager.get().startScan {
            // A device is added the first time its address is seen; later reports of the same
            // address are dropped.
            onLeScan { device, _ -> if (devices.none { it.deviceAddress == device.deviceAddress }) devices.add(device) }
            // On completion the list built during the scan is replaced by the library's own list
            // of unique devices.
            onScanComplete { _, unique -> devices.clear(); devices.addAll(unique); scanning.value = false }
            // The scan error is kept under the key "scan" in testTextMap and shown above the list.
            onScanFail { scanning.value = false; testTextMap["scan"] = it.message ?: "" }
          }
        }) { Text(if (scanning.value) "扫描中" else "扫描设备") }
        // Clears the selection held in selectInput.
        TextButton(onClick = { selectInput.value = null }) { ClearSelectedLabel() }
      }
      // Nothing is drawn while there is no "scan" entry.
      testTextMap["scan"]?.let { Text(it, fontSize = 12.sp) }
      // Stored devices come first, under their own heading, then the scanned ones.
      LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(vertical = 6.dp)) {
        item { Text("连接过的设备") }
        ConnectedDeviceItems(connectDeviceList.value, connectDeviceList.value, vm, context, selectInput)
        item { Text("附近的设备") }
        // Rows are keyed by address (or "" when it is null), so a row keeps its state when the
        // list is replaced at the end of a scan.
        items(
          devices.size,
          key = ItemKeyLookup({ it.deviceAddress ?: "" }, devices),
          contentType = ItemContentTypeLookup(DefaultItemContentType, devices)
        ) { index ->
          BlueToothDeviceItemContent(index, devices, connectedMap, connectDeviceList, vm, testTextMap, gattMap)
        }
      }
    }
  }
}
