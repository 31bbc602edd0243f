package com.example.comiexhibitionhelper.sync

import android.os.Build
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.comiexhibitionhelper.AppTest
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.WiFiSyncVM
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.SyncDevice
import com.example.comiexhibitionhelper.service.SyncStatus
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.example.comiexhibitionhelper.data.model.Good as ShownGood

/**
 * Wi-Fi goods sync between two devices: the app (MainActivity, Goods page, WiFiSyncDialog, ports 8080/9090) and a
 * second WiFiSyncVM with its own service on free ports, talking over loopback. The service broadcasts to the
 * x.y.z.255 of every private address the machine has, so these tests run only where loopback is the sole network
 * (`unshare -n`, as .ci/run does). Both devices share the one GlobalStore.db of the process.
 */
@RunWith(RobolectricTestRunner::class)
class WiFiSyncTest : AppTest() {
  /**
   * The OS picks a free port and the socket is closed at once, so the peer's service can bind it.
   */
  private val peerPort = ServerSocket(0).use { it.localPort }
  private val peerUdpPort = DatagramSocket(0).use { it.localPort }
  private val peer = WiFiSyncVM()
  private lateinit var db: AppDatabase

  @Before
  fun onlyLoopback() {
    // A failing check rather than a skip, so a run with a live network stops with this message.
    check(NetworkInterface.getNetworkInterfaces().toList().all { it.isLoopback || !it.isUp }) {
      "the Wi-Fi sync service broadcasts to every private network: run inside unshare -n with lo up (see .ci/run)"
    }
    db = localSettings("wifi.db")
    peer.initWiFiSyncService(app, peerPort, peerUdpPort)
  }

  @After
  fun stopBothServices() {
    // A service left running would hold its ports for the next test of this JVM.
    if (scenario != null && shows(hasText("停止"))) click("停止")
    // Stopping the peer does not wait, hence the await below for both sides to be idle.
    peer.stopSyncService()
    await("both services stopped") {
      (scenario == null || !shows(hasText("停止"))) && peer.syncStatus.value == SyncStatus.Idle
    }
  }

  /** Waits with the test clock moved a frame at a time (it does not run by itself once the dialog opens). */
  private fun await(what: String, condition: () -> Boolean) =
    waitUntil(what) { compose.mainClock.advanceTimeByFrame(); condition() }

  private fun awaitText(text: String, substring: Boolean = false) =
    await("\"$text\" on screen") { shows(hasText(text, substring = substring)) }

  /** Goods page → sync menu → WiFi连接 → 启动: the app's service listens on 8080 (TCP) and 9090 (UDP). */
  private fun openDialogAndStart() {
    launch()
    waitForText("标签多选")
    tab("商品")
    waitUntil("the goods page") { shows(hasContentDescription("新增")) }
    // From here the clock moves only in await and in the explicit steps below.
    compose.mainClock.autoAdvance = false
    compose.onNode(hasContentDescription("同步")).performClick()
    await("the sync menu") { shows(hasText("WiFi连接")) }
    // With the clock stepped by hand, these steps let the menu and then the dialog appear before
    // they are clicked or read.
    compose.mainClock.advanceTimeBy(500)
    click("WiFi连接")
    compose.mainClock.advanceTimeBy(1000)
    awaitText("WiFi同步")
    click("启动")
    awaitText("状态: 正在寻找设备")
  }

  private fun startPeer() {
    peer.startSyncService()
    // Discovering is the status once the peer's service is running.
    waitUntil("the other device's service") { peer.syncStatus.value == SyncStatus.Discovering }
  }

  private fun typeAddress(port: Int) {
    typeInto("IP地址", "127.0.0.1")
    // Replaced, not typed into, so any text already in the port field is dropped.
    compose.onNode(hasSetTextAction() and hasText("端口")).performTextReplacement(port.toString())
  }

  /**
   * Sends a device's discovery message (the JSON its broadcast carries) to a listener, from the IPv6 loopback: the
   * listener drops messages from the machine's own IPv4 addresses, and on one host both would come from 127.0.0.1.
   */
  private fun announce(device: SyncDevice, toPort: Int) = DatagramSocket().use {
    val message = Json.encodeToString(device).toByteArray()
    it.send(DatagramPacket(message, message.size, InetAddress.getByName("::1"), toPort))
  }

  @Test
  fun discoveryListsTheOtherDeviceOnBothSides() {
    openDialogAndStart()
    startPeer()
    // One host can't pair the two services (same fixed UDP port for listening and broadcasting, own addresses
    // dropped), so each half gets the other's message.
    val peerDevice = SyncDevice("对面的设备", "127.0.0.1", peerPort)
    // Resent on every check: a datagram that arrives before the listener is bound is lost.
    await("the app lists the other device") {
      announce(peerDevice, 9090)
      shows(hasText("127.0.0.1:$peerPort"))
    }
    awaitText("发现的设备 (1)")
    assertTrue(shows(hasText("对面的设备")))
    val appDevice = SyncDevice("${Build.MANUFACTURER} ${Build.MODEL}", "127.0.0.1", 8080)
    await("the other device lists the app") {
      announce(appDevice, peerUdpPort)
      peer.discoveredDevices.value.isNotEmpty()
    }
    // Announced on every frame, yet listed exactly once, with the same name, address and port.
    assertEquals(listOf(appDevice), peer.discoveredDevices.value)
    compose.onAllNodes(hasClickAction() and hasText("连接")).onLast().performClick()
    awaitText("连接成功")
  }

  @Test
  fun manualConnectByAddressAndPort() {
    openDialogAndStart()
    startPeer()
    typeAddress(peerPort)
    click("连接")
    awaitText("连接成功")
    assertTrue(shows(hasText("状态: 已连接")))
    assertTrue(shows(hasText("连接: 已连接")))
  }

  @Test
  fun twoGoodsWithAnImageAcceptedByTheApp() {
    openDialogAndStart()
    val sent = TwoSyncedGoods(app.cacheDir)
    // 8080 is the app's TCP port, opened by openDialogAndStart.
    peer.syncGoodsToDevice(SyncDevice("app", "127.0.0.1", 8080), sent.goods)
    awaitText("从 WiFi设备 接收到 2 个商品，是否确认接收？")
    click("确认接收")
    awaitText("成功同步 2 个商品")
    await("the goods list reloaded") { shows(hasText("亚克力立牌")) && shows(hasText("纸质书签")) }
    sent.assertStoredIn(db)
    await("the sender is told") { peer.syncMessage.value == "同步成功" }
  }

  @Test
  fun syncRefusedByTheApp() {
    openDialogAndStart()
    peer.syncGoodsToDevice(SyncDevice("app", "127.0.0.1", 8080), listOf(ShownGood(id = 1, groupId = 1, name = "徽章", uuid = "uuid-badge")))
    awaitText("从 WiFi设备 接收到 1 个商品，是否确认接收？")
    click("拒绝")
    // Matched whole, the repeated prefix included.
    await("the sender is told") { peer.syncMessage.value == "同步失败: 同步失败: 用户拒绝同步" }
    // A refused sync stores nothing.
    assertEquals(emptyList<Good>(), runBlocking { db.goodDao().findAll() })
    assertTrue(!shows(hasText("接收商品确认")) && !shows(hasText("徽章")))
  }

  @Test
  fun connectWhereNothingListensFails() {
    openDialogAndStart()
    // The peer is never started: nothing listens on peerPort, so the connection is refused.
    typeAddress(peerPort)
    click("连接")
    awaitText("连接失败: 连接失败: Connection refused", substring = true)
    assertTrue(shows(hasText("连接: 未连接")))
  }
}
