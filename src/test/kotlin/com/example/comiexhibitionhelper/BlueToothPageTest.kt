/*
 * Drives the app's Bluetooth settings page and its GATT server against Robolectric's shadowed
 * adapter, scanner, advertiser and GATT objects. Before each test, radio() clears the global
 * gattServer, switches the adapter on and grants the scan, connect and advertise permissions.
 * peer() has to run before the page scans, because it queues the scan result and installs the
 * connection interceptor that builds the peer's service. The tests then check three things: the
 * switch value that survives a restart, a client connection that sends the test command and shows
 * the reply, and the server answering written commands.
 */
package com.example.comiexhibitionhelper

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.ScanResult
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.gatt.gattServer
import com.example.comiexhibitionhelper.service.gatt.uuidNotify
import com.example.comiexhibitionhelper.service.gatt.uuidService
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The Bluetooth page (scan, connect, the "test" command) and the GATT server the Tickets page starts, with
 * Robolectric's Bluetooth LE standing in for the radio.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BlueToothPageTest : AppTest() {
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  /**
   * Set only by openBlueToothPage, so only tests that open the page can read it.
   */
  private lateinit var db: AppDatabase

  @Before
  fun radio() {
    // gattServer is a top-level global and keeps its value across tests, so a server left by an
    // earlier test would satisfy the null checks below.
    gattServer = null
    shadowOf(adapter).setEnabled(true)
    shadowOf(app).grantPermissions(
      Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
    )
  }

  /**
   * Reads the stored preference as a string, so the switch test compares it with "true" rather
   * than a boolean.
   */
  private fun enabledSetting() = runBlocking { PreferencesManager(app).getString(PreferencesKeys.EnableBlueTooth.value) }

  /**
   * Opens on bluetooth.db and waits for the start page, then goes through the settings tab and
   * returns once the enable switch's label shows.
   */
  private fun openBlueToothPage() {
    db = localSettings("bluetooth.db")
    launch()
    waitForText("标签多选")
    tab("设置")
    click("蓝牙通信(开发中)")
    waitForText("启用蓝牙通信")
  }

  /** A phone nearby, found by the next scan, whose GATT server offers the app's test characteristic. */
  private fun peer(): Pair<BluetoothDevice, () -> BluetoothGatt?> {
    // The name is set so that the scan list shows PEER-1, which the test then clicks.
    val device = adapter.getRemoteDevice("00:11:22:33:44:AA")
    shadowOf(device).setName("PEER-1")
    var connection: BluetoothGatt? = null
    // The interceptor runs when the app connects. It gives the gatt one primary service with a
    // notify-and-write characteristic, allows notifications on it, and keeps the gatt for the
    // test.
    shadowOf(device).setGattConnectionInterceptor { gatt ->
      val service = BluetoothGattService(UUID.fromString(uuidService), BluetoothGattService.SERVICE_TYPE_PRIMARY)
      val characteristic = BluetoothGattCharacteristic(UUID.fromString(uuidNotify),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
      service.addCharacteristic(characteristic)
      shadowOf(gatt).addDiscoverableService(service)
      shadowOf(gatt).allowCharacteristicNotification(characteristic)
      connection = gatt
    }
    // Queued before the page opens, so the first scan finds the device; RSSI is -50 and the
    // timestamp is 0.
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
    // The connection is returned as a lambda because the gatt exists only after the app connects;
    // until then the lambda yields null, which the caller polls.
    return device to { connection }
  }

  @Test
  fun theSwitchIsKeptForTheNextStart() {
    openBlueToothPage()
    // The enable switch is the page's only toggleable node.
    compose.onNode(isToggleable()).performClick()
    // The save is awaited before restarting, so the restart reads the new value.
    waitUntil("the setting saved") { enabledSetting() == "true" }

    restart()
    waitForText("标签多选")
    assertTrue(GlobalStore.enableBlueTooth.value)
    tab("设置")
    click("蓝牙通信(开发中)")
    waitForText("启用蓝牙通信")
    compose.onNode(isToggleable()).assertIsOn()
  }

  @Test
  fun aScanListsAPeerThatConnectsAndAnswersTheTestCommand() {
    val (device, connection) = peer()
    openBlueToothPage()
    click("扫描设备")
    waitForText("PEER-1")
    compose.onNode(hasText("PEER-1")).performClick()
    waitUntil("the connection") { connection() != null }
    val gatt = connection()!!
    // The page shows the connected state only after the shadow reports the connection for the
    // device's address.
    shadowOf(gatt).notifyConnection(device.address)
    waitForText("已连接", substring = true)
    // The connected peer is stored in the database under its scanned name.
    assertEquals(listOf("PEER-1"), runBlocking { db.blueToothDao().findAll() }.map { it.name })

    click("测试连接")
    waitUntil("the test command written") { shadowOf(gatt).latestWrittenBytes?.let { String(it) } == "test" }
    val characteristic = gatt.getService(UUID.fromString(uuidService)).getCharacteristic(UUID.fromString(uuidNotify))
    // Simulates the peer replying "ok" by notification; the status line then shows the reply after
    // the connected text.
    shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, "ok".toByteArray())
    waitForText("已连接 ok")
  }

  @Test
  fun theTicketsPageStartsTheGattServerWhichAnswersTest() {
    localSettings("bluetooth.db")
    settings(PreferencesKeys.EnableBlueTooth to "true")
    launch()
    waitForText("标签多选")
    // Both the server and the advertising data must exist before the test can reach the callback.
    waitUntil("the server open and advertising") {
      gattServer != null && shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData != null
    }
    // The radio reports that advertising started, to the callback the app gave it; the app then offers its service.
    val started = Class.forName("com.example.comiexhibitionhelper.service.gatt.GattServerKt")
      .getDeclaredField("advertiseCallback").apply { isAccessible = true }.get(null) as AdvertiseCallback
    started.onStartSuccess(null)
    val server = gattServer!!
    val characteristic = server.getService(UUID.fromString(uuidService)).getCharacteristic(UUID.fromString(uuidNotify))

    val client = adapter.getRemoteDevice("00:11:22:33:44:BB")
    // Request id 1, not a prepared write, response needed, offset 0.
    shadowOf(server).notifyOnCharacteristicWriteRequest(client, 1, characteristic, false, true, 0, "test".toByteArray())
    waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "收到蓝牙测试信息" }
    // The server's response echoes the written bytes.
    assertEquals("test", String(shadowOf(server).responses.last()))

    // An unknown command is ignored: answered, but no toast.
    shadowOf(server).notifyOnCharacteristicWriteRequest(client, 2, characteristic, false, true, 0, "hello".toByteArray())
    // Lets the second request be handled before the toast count is read; the count of 1 is the
    // earlier test toast.
    compose.waitForIdle()
    assertEquals(1, ShadowToast.shownToastCount())
  }

  @Test
  fun withTheSettingOffTheTicketsPageStartsNothing() {
    localSettings("bluetooth.db")
    launch()
    waitForText("标签多选")
    // With no setting stored, the page opens no server and starts no advertising.
    assertNull(gattServer)
    assertNull(shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData)
  }
}
