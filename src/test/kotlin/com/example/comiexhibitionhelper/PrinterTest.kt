/*
 * Tests the app's Bluetooth printing end to end through Robolectric and the Compose test rule.
 * Each test builds devices with a printer class, pairs them on the shadow adapter, grants or
 * withholds the scan and connect permissions, then launches the app on a local database. To see a
 * print, the test calls nextPrint before the tap that prints. nextPrint hands back a buffer that a
 * background thread fills from the shadow socket, and printed polls that buffer decoded as GBK.
 * The db field is set during setup and read later by storedPrinters, so setup must run first.
 */
package com.example.comiexhibitionhelper

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Parcel
import android.provider.Settings
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import java.nio.charset.Charset
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * The Bluetooth receipt printer, from the running app: Robolectric's adapter has the paired printers, and what a
 * print writes to the printer's RFCOMM socket is read back as text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterTest : AppTest() {
  /**
   * The !! makes a test fail at construction if the Bluetooth service is missing.
   */
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  /**
   * Set by start or directly by a test; storedPrinters throws if it runs before either.
   */
  private lateinit var db: AppDatabase

  /** A device of the printer class (major class imaging, minor class printer). */
  private fun printer(address: String, name: String): BluetoothDevice = adapter.getRemoteDevice(address).also {
    // The parcel is rewound after the write so that createFromParcel reads the same int back as
    // the class.
    val parcel = Parcel.obtain().apply { writeInt(0x680); setDataPosition(0) }
    shadowOf(it).setName(name)
    shadowOf(it).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
    parcel.recycle()
  }

  /**
   * Replaces the whole bonded set, so each call defines every paired device; toSet drops a device
   * passed twice.
   */
  private fun pair(vararg devices: BluetoothDevice) = shadowOf(adapter).setBondedDevices(devices.toSet())

  /**
   * pairedPrinterApp calls this before start, so the app sees the permissions from launch; the
   * first test grants later on purpose.
   */
  private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

  /** One paired printer, the permissions granted and the app started as [start] does; gives the printer. */
  private fun pairedPrinterApp(): BluetoothDevice =
    printer("00:11:22:33:44:01", "POS-A").also { pair(it); grant(); start() }

  /** A local setup with one good, opened on the Tickets page. */
  private fun start(good: Good = Good(name = "徽章", price = 10.0, stock = 5, uuid = "6901234567892")) {
    db = localSettings("printer.db")
    // The good is copied into the group named stall; the !! fails the test if that group or its id
    // is missing.
    runBlocking { db.goodDao().createGood(good.copy(groupId = db.groupDao().getByName("stall")!!.id!!)) }
    launch()
    // This text is the sign that the Tickets page has loaded.
    waitForText("标签多选")
  }

  private fun openPrinterPage() {
    tab("设置")
    click("蓝牙打印")
  }

  /** What the next print sends to the printer: a fresh socket, read as the bytes come. */
  private fun nextPrint(device: BluetoothDevice): ByteArrayOutputStream {
    // Called just before the action that prints, so the socket taken below is the one the app's
    // next connection uses.
    ShadowBluetoothDevice.reset()
    // The library's SPP UUID is used, so the sink receives whatever the app writes over that
    // connection.
    val sink = shadowOf(device.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID)).outputStreamSink
    val received = ByteArrayOutputStream()
    // A negative read ends the loop. runCatching also ends it quietly if the stream fails. The
    // thread is a daemon, so a reader that never ends does not keep the test JVM alive.
    thread(isDaemon = true) { runCatching { while (true) sink.read().takeIf { it >= 0 }?.let { synchronized(received) { received.write(it) } } ?: break } }
    return received
  }

  /** Waits until the printer got all of [expected] (text in the printer's character set). */
  private fun ByteArrayOutputStream.printed(vararg expected: String) = waitUntil("the print of ${expected.toList()}") {
    // The copy is taken under the same lock the reader thread writes under. Expected pieces may
    // appear in any order and anywhere in the text.
    val text = synchronized(this) { toByteArray() }.toString(Charset.forName("GBK"))
    expected.all { it in text }
  }

  /**
   * Returns the names of devices stored with type printer, which is what the page remembers across
   * starts.
   */
  private fun storedPrinters() = runBlocking { db.blueToothDao().findByType("printer") }.map { it.name }

  @Test
  fun printerPageAsksForPermissionThenChoosesRemembersAndForgetsPrinters() {
    pair(printer("00:11:22:33:44:01", "POS-A"), printer("00:11:22:33:44:02", "POS-B"))
    start()
    openPrinterPage()
    waitForText("未获取蓝牙相关权限")
    compose.onNode(hasText("获取权限")).performClick()
    // Drains every activity started so far. The list's text appears in the failure message if the
    // settings screen is missing from it.
    val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
    assertTrue(started.toString(), Settings.ACTION_APPLICATION_DETAILS_SETTINGS in started)

    grant()
    // The page is left and opened again after the grant, so it is shown with the permissions in
    // place.
    back()
    click("蓝牙打印")
    waitUntil("the first printer picked") { shows(hasText("POS-A")) }
    compose.onNode(hasText("POS-A")).performClick()
    // Matching the click action as well narrows the tap to POS-B's selectable entry.
    compose.onNode(hasText("POS-B") and hasClickAction()).performClick()
    waitForText("00:11:22:33:44:02 已选")
    // Only the chosen printer is stored, not the one shown first.
    assertEquals(listOf("POS-B"), storedPrinters())

    click("清空已选打印机")
    waitForText("00:11:22:33:44:02 未选")
    click("编辑")
    // The test waits for both the stored row and the address on screen to be gone.
    waitUntil("the printer forgotten") { storedPrinters().isEmpty() && !shows(hasText("00:11:22:33:44:02", substring = true)) }
  }

  @Test
  fun theStoredPrinterIsPickedAtStart() {
    pair(printer("00:11:22:33:44:01", "POS-A"), printer("00:11:22:33:44:02", "POS-B"))
    grant()
    db = localSettings("printer.db")
    // Stored before launch, so POS-B must come out as picked with no tap at all.
    runBlocking { db.blueToothDao().insertDevice(BlueToothDevice("00:11:22:33:44:02", "POS-B", "printer")) }
    launch()
    waitForText("标签多选")
    openPrinterPage()
    waitForText("00:11:22:33:44:02 已选")
  }

  @Test
  fun testPrintSendsTheTestTemplate() {
    val device = pairedPrinterApp()
    openPrinterPage()
    waitUntil("the printer picked") { shows(hasText("POS-A")) }
    // The capture is set up before the click so that no byte of the print is missed.
    val print = nextPrint(device)
    click("测试打印")
    print.printed("浏览器扫码进入官网:", "https://www.sample-site.example/")
  }

  @Test
  fun printWhenCreatingTicketIsKeptAndPrintsTheSavedTicket() {
    val device = pairedPrinterApp()
    openPrinterPage()
    waitForText("新建单据同时打印")
    // onNode needs exactly one match, so the switch must be the page's only toggleable.
    compose.onNode(isToggleable()).performClick()
    // The preference is stored as the string true. The test waits for it before restarting so the
    // restart cannot drop the change.
    waitUntil("the switch saved") {
      runBlocking { PreferencesManager(app).getString(PreferencesKeys.PrintWhenCreatingTicket.value) } == "true"
    }

    restart()
    waitForText("徽章")
    assertTrue(GlobalStore.printWhenCreatingTicket.value)
    // One tap adds one 徽章 at 10.0, so the saved ticket prints 10.0 x 1.
    compose.onNode(hasText("徽章") and hasClickAction()).performClick()
    val print = nextPrint(device)
    click("保存")
    print.printed("徽章:", "10.0 x 1")
  }

  @Test
  fun goodsPagePrintsTheCheckedGoodsQrAndBarcodeLabels() {
    val device = pairedPrinterApp()
    tab("商品")
    waitForText("徽章")
    // The long click goes to the name's own unmerged node. The single toggleable clicked next
    // checks the good.
    compose.onNode(hasText("徽章"), useUnmergedTree = true).performTouchInput { longClick() }
    compose.onNode(isToggleable()).performClick()

    var print = nextPrint(device)
    compose.onNode(hasContentDescription("更多操作")).performClick()
    click("打印入库二维码")
    print.printed("徽章", "6901234567892")

    // A new capture per print keeps the barcode's bytes apart from the QR print's bytes.
    print = nextPrint(device)
    compose.onNode(hasContentDescription("更多操作")).performClick()
    click("打印入库条码")
    // Matched as raw bytes decoded through GBK, which leaves these ASCII bytes unchanged; the
    // digits are the first twelve of the good's code.
    print.printed("\u001dk\u0043\u000c690123456789")
  }

  @Test
  fun ticketDetailPrintsTheTicketAfterItsConfirmDialog() {
    val device = printer("00:11:22:33:44:01", "POS-A")
    pair(device)
    grant()
    db = localSettings("printer.db")
    runBlocking {
      val groupId = db.groupDao().getByName("stall")!!.id!!
      val good = db.goodDao().createGood(Good(groupId = groupId, name = "画集", price = 30.0, stock = 3))
      db.ticketDao().insert(Ticket(groupId = groupId, total = 60.0, createTime = "2025-05-01T02:00:00Z"),
        listOf(TicketGood(number = 2, goodId = good.toInt())))
    }
    launch()
    waitForText("标签多选")
    tab("对账")
    waitForText("单据列表")
    // The ticket row's first round button opens its detail; the print action is the first after the back arrow.
    button { it.top > 100f && it.bottom < 800f }.performClick()
    waitForText("账单明细")
    // Waiting here keeps the next button search from matching buttons on the ticket list.
    waitUntil("the ticket list to leave") { !shows(hasText("单据列表")) }
    // The print action sits in the top bar to the right of the back arrow; button picks the
    // leftmost match.
    button { it.top < 64f && it.left > 100f }.performClick()
    waitForText("确认打印单据吗")
    val print = nextPrint(device)
    click("确认")
    print.printed("画集:", "30.0 x 2")
  }

  /** The leftmost of the buttons (icon buttons, no text) whose bounds pass [where], once one shows. */
  private fun button(where: (Rect) -> Boolean): SemanticsNodeInteraction {
    val role = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    // The collection is queried again at each fetch, so the index taken below refers to the latest
    // tree.
    val nodes = compose.onAllNodes(hasClickAction() and role)
    fun matching() = nodes.fetchSemanticsNodes().withIndex().filter { where(it.value.boundsInRoot) }
    // matching is recomputed after the wait. minBy would throw if the buttons were gone again by
    // then.
    waitUntil("a button where expected") { matching().isNotEmpty() }
    return nodes[matching().minBy { it.value.boundsInRoot.left }.index]
  }

  @Test
  fun withNoPrinterPrintingFailsWithTheAppsMessage() {
    // No device is paired here, so the print finds no printer to connect to.
    grant()
    start()
    tab("商品")
    waitForText("徽章")
    compose.onNode(hasText("徽章"), useUnmergedTree = true).performTouchInput { longClick() }
    compose.onNode(isToggleable()).performClick()
    compose.onNode(hasContentDescription("更多操作")).performClick()
    click("打印入库二维码")
    waitForText("连接打印机失败")
  }
}
