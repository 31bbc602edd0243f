package com.example.comiexhibitionhelper.sync

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.example.comiexhibitionhelper.AppTest
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.BluetoothSyncDevice
import com.example.comiexhibitionhelper.service.BluetoothSyncService
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import com.example.comiexhibitionhelper.data.model.Good as ShownGood

/**
 * Bluetooth goods sync between two devices: the app (MainActivity, Goods page, BluetoothSyncDialog) and a second
 * BluetoothSyncVM with its own service. Robolectric's one adapter stands in for both radios: a sync joins the
 * other device's RFCOMM client socket to the socket the app's server socket accepts, each writing into the other's
 * input. Both devices share the one GlobalStore.db of the process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BluetoothSyncTest.ListeningAdapter::class])
class BluetoothSyncTest : AppTest() {
  /** Robolectric's adapter, keeping the RFCOMM server sockets opened on it (its own shadow keeps none). */
  @Implements(BluetoothAdapter::class)
  class ListeningAdapter : ShadowBluetoothAdapter() {
    /**
     * Records each server socket so a test can connect to the one the app opened.
     */
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
      super.listenUsingRfcommWithServiceRecord(name, uuid).also { listening += it }

    companion object {
      /**
       * On the companion because Robolectric creates the shadow instances. Cleared before each
       * test.
       */
      val listening = CopyOnWriteArrayList<BluetoothServerSocket>()
    }
  }

  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  private val appAddress = "00:11:22:33:44:AA"
  /**
   * The other device's address as the app sees it. Its name is set before each test.
   */
  private val peerDevice: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:BB")
  /**
   * The other device: a second view model outside the activity, with its own sync service.
   */
  private val peer = BluetoothSyncVM()
  // The extras of the platform's permission request and its answer.
  private val namesExtra = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
  private val resultsExtra = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
  private lateinit var db: AppDatabase

  @Before
  fun radios() {
    // Drops sockets from earlier tests, so joinPeerToApp finds only this test's with single().
    ListeningAdapter.listening.clear()
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setAddress(appAddress)
    shadowOf(peerDevice).setName("对面的手机")
    // The database the app opens in local mode; tests check the received goods in it.
    db = localSettings("bluetooth-sync.db")
    peer.initBluetoothSyncService(app)
  }

  @After
  fun stopBothServices() {
    // Stops the app's service only if a screen is up and the dialog shows it running.
    if (scenario != null && shows(hasText("停止"))) click("停止")
    peer.stopSyncService()
    // The shadow's accept still waits after close: one more connection lets the stopped accept loop end.
    ListeningAdapter.listening.forEach { shadowOf(it).deviceConnected(peerDevice) }
  }

  private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

  /** Goods page → sync menu → 蓝牙连接. */
  private fun chooseBluetoothSync() {
    compose.onNode(hasContentDescription("同步")).performClick()
    waitForText("蓝牙连接")
    click("蓝牙连接")
  }

  private fun openGoodsPage() {
    launch()
    waitForText("标签多选")
    tab("商品")
    waitUntil("the goods page") { shows(hasContentDescription("新增")) }
  }

  /** With the permissions granted: the dialog opens, 启动 listens for RFCOMM connections and scans. */
  private fun openDialogAndStart() {
    grant(BLUETOOTH_CONNECT, BLUETOOTH_SCAN, ACCESS_FINE_LOCATION)
    openGoodsPage()
    chooseBluetoothSync()
    waitForText("蓝牙同步")
    click("启动")
    waitForText("状态: 正在寻找设备")
  }

  /**
   * Answers the permission request the app started (the platform's permission activity, started for a result)
   * as a user would, granting or refusing all it asks for; gives the permissions asked for.
   */
  private fun answerPermissionRequest(result: Int): List<String> {
    var asked = emptyList<String>()
    waitUntil("a permission request") {
      scenario!!.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult ?: return@onActivity
        val permissions = request.intent.getStringArrayExtra(namesExtra)!!
        // Granted before the result arrives, so checks run on the answer already see the
        // permissions.
        if (result == PERMISSION_GRANTED) grant(*permissions)
        val answer = Intent().putExtra(namesExtra, permissions)
          .putExtra(resultsExtra, IntArray(permissions.size) { result })
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
        // Set last; a non-empty list ends the wait.
        asked = permissions.toList()
      }
      asked.isNotEmpty()
    }
    return asked
  }

  /**
   * Joins the other device's next RFCOMM connection to a connection the app's server socket accepts: the client
   * writes into the accepted socket's input, and what the app writes is carried to the client's input.
   */
  private fun joinPeerToApp() {
    // A client socket to the app's address with the UUID the app's service listens on.
    val client = shadowOf(adapter.getRemoteDevice(appAddress).createRfcommSocketToServiceRecord(BluetoothSyncService.SERVICE_UUID))
    // deviceConnected makes the app's pending accept return a socket for the other phone.
    val accepted = shadowOf(shadowOf(ListeningAdapter.listening.single()).deviceConnected(peerDevice))
    client.setOutputStream(accepted.inputStreamFeeder)
    // A daemon thread does not hold up the test JVM at exit. runCatching drops the error raised
    // when the sockets close.
    thread(isDaemon = true) { runCatching { accepted.outputStreamSink.copyTo(client.inputStreamFeeder) } }
  }

  private fun sendFromPeer(vararg goods: ShownGood) =
    peer.syncGoodsToDevice(BluetoothSyncDevice("app", appAddress), goods.toList())

  @Test
  fun permissionsAskedForThenShownInTheStatusDialog() {
    openGoodsPage()
    chooseBluetoothSync()
    // BLUETOOTH_SCAN is not in the request. The status dialog below shows it as not granted.
    assertEquals(listOf(BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION), answerPermissionRequest(PERMISSION_DENIED))
    waitForText("需要蓝牙权限才能使用蓝牙同步功能")
    assertTrue(!shows(hasText("蓝牙同步")))

    chooseBluetoothSync()
    answerPermissionRequest(PERMISSION_GRANTED)
    waitForText("蓝牙同步")
    click("权限状态")
    waitForText("蓝牙权限状态")
    assertTrue(shows(hasText("蓝牙: 已开启\nBLUETOOTH_CONNECT: 已授权\nBLUETOOTH_SCAN: 未授权\nACCESS_FINE_LOCATION: 已授权")))
  }

  @Test
  fun bluetoothAlreadyAllowedOpensTheSyncOnceLocationIsGranted() {
    grant(BLUETOOTH_CONNECT)
    openGoodsPage()
    chooseBluetoothSync()
    // BLUETOOTH_CONNECT is already granted, so only location is asked for.
    assertEquals(listOf(ACCESS_FINE_LOCATION), answerPermissionRequest(PERMISSION_GRANTED))
    waitForText("蓝牙同步")
  }

  @Test
  fun discoveryListsADeviceFoundNearby() {
    openDialogAndStart()
    waitUntil("the scan started") { adapter.isDiscovering && shows(hasText("发现的设备 (0)")) }
    // The broadcast the platform sends when a scan finds a device.
    app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peerDevice))
    waitForText("00:11:22:33:44:BB")
    assertTrue(shows(hasText("对面的手机")) && shows(hasText("发现的设备 (1)")))
    // The last 连接 button belongs to the device just found.
    compose.onAllNodes(hasClickAction() and hasText("连接")).onLast().performClick()
    waitUntil("connected") { shows(hasText("连接成功")) && shows(hasText("连接: 已连接")) }
  }

  @Test
  fun twoGoodsWithAnImageAcceptedByTheApp() {
    openDialogAndStart()
    joinPeerToApp()
    val sent = TwoSyncedGoods(app.cacheDir)
    sendFromPeer(*sent.goods.toTypedArray())
    waitForText("从 对面的手机 接收到 2 个商品，是否确认接收？")
    click("确认接收")
    waitForText("成功同步 2 个商品")
    waitUntil("the goods list reloaded") { shows(hasText("亚克力立牌")) && shows(hasText("纸质书签")) }
    sent.assertStoredIn(db)
    waitUntil("the sender is told") { peer.syncMessage.value == "同步成功" }
  }

  @Test
  fun syncConfirmationDismissedByTheAppRefusesIt() {
    openDialogAndStart()
    joinPeerToApp()
    sendFromPeer(ShownGood(id = 1, groupId = 1, name = "徽章", uuid = "uuid-badge"))
    waitForText("从 对面的手机 接收到 1 个商品，是否确认接收？")
    backInDialog()
    // The sender's message carries the 同步失败 prefix twice, as the app builds it.
    waitUntil("the sender is told") { peer.syncMessage.value == "同步失败: 同步失败: 用户拒绝同步" }
    waitUntil("the refusal shown") { shows(hasText("已拒绝同步")) && !shows(hasText("接收商品确认")) }
    // A refused sync stores no goods.
    assertEquals(emptyList<Good>(), runBlocking { db.goodDao().findAll() })
  }

  @Test
  fun connectThatFailsIsReportedThenRetried() {
    // A bonded device is listed without a scan.
    shadowOf(adapter).setBondedDevices(setOf(peerDevice))
    openDialogAndStart()
    waitForText("对面的手机")
    // The other phone does not answer: the connect finds its socket closed, as a timed-out connect leaves it.
    val socket = peerDevice.createRfcommSocketToServiceRecord(BluetoothSyncService.SERVICE_UUID)
    shadowOf(socket).setConnectException(IOException("read failed, socket might closed or timeout, read ret: -1"))
    socket.close()
    compose.onAllNodes(hasClickAction() and hasText("连接")).onLast().performClick()
    waitForText("连接失败: 连接失败: read failed, socket might closed or timeout, read ret: -1")
    assertTrue(shows(hasText("连接: 未连接")))
    // Clears the shadow's state, including the connect exception, so the retry connects.
    ShadowBluetoothDevice.reset()
    compose.onNode(hasContentDescription("重试连接")).performClick()
    waitUntil("connected on retry") { shows(hasText("连接成功")) && shows(hasText("连接: 已连接")) }
  }
}
