/*
 * Drives the Snapshot tab and the snapshot detail page through the UI, against snapshots put
 * straight into a local database before launch. Scanned codes go through the real
 * MLKitScanActivity with a chosen camera frame, and picked codes go back as a PNG file Uri; both
 * results are handed back to the app by hand as activity results. QR codes the app shows are read
 * back by drawing the top window into a bitmap and decoding it. The native graphics mode lets that
 * drawing produce real pixels.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.example.comiexhibitionhelper.AppTest
import com.example.comiexhibitionhelper.data.model.SnapshotData
import com.example.comiexhibitionhelper.data.model.SnapshotDataState
import com.example.comiexhibitionhelper.data.model.room.SnapshotItem
import com.example.comiexhibitionhelper.data.model.room.TicketSnapshot
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.ui.components.MLKitScanActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.king.mlkit.vision.barcode.BarcodeCameraScanActivity
import com.king.mlkit.vision.barcode.BarcodeDecoder
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Snapshot tab and the snapshot detail page, on a local database. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SnapshotPageTest : AppTest() {
  /**
   * Set by open, so every helper that reads or writes snapshots needs open to have run first.
   */
  private lateinit var db: AppDatabase

  /** A local setup holding the snapshots given (id, createTime, state, rows), then the app on its Snapshot tab. */
  private fun open(vararg snapshots: Pair<TicketSnapshot, List<Pair<String, Int>>>) {
    db = localSettings("snapshot.db")
    // Seeding happens before launch, so the first list the app loads already holds these
    // snapshots.
    runBlocking { snapshots.forEach { (s, rows) -> put(s, rows) } }
    launch()
    waitForText("标签多选")
    tab("快照")
    waitForText("快照 ")
  }

  /**
   * Each (name, number) pair becomes one item of the snapshot; a null id leaves it to the database
   * to assign one.
   */
  private suspend fun put(s: TicketSnapshot, rows: List<Pair<String, Int>>) =
    db.snapshotDao().createSnapshot(s, rows.map { SnapshotItem(null, s.id, it.first, it.second) })

  /**
   * The day picks the creation time, so a higher day means a newer snapshot; the state defaults to
   * new.
   */
  private fun snap(id: String, day: Int, state: String = "new") = TicketSnapshot(id, "2024-05-0${day}T10:00:00", state)

  /**
   * Maps each stored id to its state and its (name, number) rows, e.g. "S-1" to ("new" to [("徽章",
   * 2)]).
   */
  private fun stored() = runBlocking { db.snapshotDao().getSnapshotList() }.associate { s ->
    s.snapshot.id to (s.snapshot.state to s.list.map { it.name to it.number })
  }

  /** The ids of [ids] that are on screen, top to bottom. */
  private fun shownIds(vararg ids: String) = ids.filter { shows(hasText(it)) }
    .sortedBy { compose.onNode(hasText(it), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top }

  /**
   * Clickable nodes in the merged tree, used to find buttons that have no text to match on.
   */
  private fun clickables(): List<SemanticsNode> = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()

  /** The top bar's icon buttons, left to right (they have no labels). */
  private fun topBarButtons() = clickables()
    .filter { it.boundsInRoot.bottom <= 64 * app.resources.displayMetrics.density && it.boundsInRoot.width > 0 }
    .sortedBy { it.boundsInRoot.left }

  /**
   * Matches by semantics id, since the icon buttons have no label to match by.
   */
  private fun tap(node: SemanticsNode) = compose.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }).performClick()

  /** The button without a label on the list row of snapshot [id]: it opens the detail page. */
  private fun openDetail(id: String) {
    // The unmerged tree is used so the id's own text node is found, and its bounds are taken.
    val text = compose.onNode(hasText(id), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
    // Picks the one textless clickable whose center lies from the id's top to 40 dp below its
    // bottom; single fails the test if none or several match.
    tap(clickables().single {
      !it.config.contains(SemanticsProperties.Text) && it.boundsInRoot.center.y in text.top..text.bottom + 40 * app.resources.displayMetrics.density
    })
    waitForText("单据快照")
  }

  /** What another phone would show: [json] as a QR code image. */
  private fun code(json: String): Bitmap = BarcodeEncoder().encodeBitmap(json, BarcodeFormat.QR_CODE, 700, 700, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))

  /**
   * A null state is kept in the JSON, so the app has to pick the state of a new snapshot itself.
   */
  private fun snapshotCode(id: String, state: String?, vararg rows: Pair<String, Int>) =
    code(Json.encodeToString(SnapshotData(id, "2024-06-01T09:00:00", rows.map { arrayOf(it.first, it.second.toString()) }, state)))

  /**
   * The third field marks the code as a state change instead of a full snapshot.
   */
  private fun stateCode(id: String, state: String) = code(Json.encodeToString(SnapshotDataState(id, state, "state")))

  /** The scan icon, then 扫描二维码: the scan screen sees [frame] and its result goes back to the app. */
  private fun scan(frame: Bitmap) {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // The frame is set before the scan screen is built, so the scan screen reads it as the camera
    // image.
    BarcodeCameraScanActivity.nextFrame = frame
    tap(topBarButtons()[1])
    waitForText("扫描二维码")
    click("扫描二维码")
    // The intent the app started for a result; it is reused both to build the scan screen and to
    // answer it.
    val request = request()
    val scan = Robolectric.buildActivity(MLKitScanActivity::class.java, request).setup().get()
    // Runs the posted main-thread work, so the scan screen can decode the frame and set its result
    // before that result is read.
    shadowOf(Looper.getMainLooper()).idle()
    // Hands the scan screen's result code and intent back to the app, as the platform would once
    // the screen finishes.
    scenario!!.onActivity { shadowOf(it).receiveResult(request, shadowOf(scan).resultCode, shadowOf(scan).resultIntent) }
  }

  /** The scan icon, then 从相册选择: the picker hands back a picture of [image]. */
  private fun pick(image: Bitmap) {
    tap(topBarButtons()[1])
    waitForText("从相册选择")
    click("从相册选择")
    val request = request()
    val file = File(app.cacheDir, "code.png")
    // PNG at quality 100 keeps the code's pixels lossless, so the app can decode it from the
    // picked file.
    file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    scenario!!.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
  }

  /** The activity the app starts next for a result (the scan screen or the picker), once it is started. */
  private fun request(): Intent {
    var started: Intent? = null
    waitUntil("an activity started for a result") {
      // Each call takes the next activity started for a result, so polling goes on until the app
      // has started one.
      scenario!!.onActivity { started = shadowOf(it).nextStartedActivityForResult?.intent }
      started != null
    }
    return started!!
  }

  /** The window on top (a dialog's, when one is open). */
  private fun topWindow() = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null).let {
    (it.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(it) as List<*>).last() as View
  }

  /** What the QR code in the window on top (the code dialog) says. */
  private fun shownCode(): String? {
    // When a dialog is open, its window is the last view the window manager holds, so the code it
    // shows is what gets drawn.
    val view = topWindow()
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    // Null when no code is found, so the waits below keep polling until the dialog has drawn its
    // code.
    return BarcodeDecoder.process(bitmap, null).result?.firstOrNull()?.rawValue
  }

  @Test
  fun listIsNewestFirstGroupedByStateAndPullingRefreshesIt() {
    open(snap("A-1", 1) to listOf(), snap("A-2", 2, "finish") to listOf(), snap("A-3", 3, "pending") to listOf(), snap("A-4", 4) to listOf())
    // Expected order: new snapshots first (A-4 newer than A-1), then pending A-3, then finished
    // A-2.
    waitUntil("the list") { shownIds("A-1", "A-2", "A-3", "A-4") == listOf("A-4", "A-1", "A-3", "A-2") }
    runBlocking { put(snap("A-5", 5), listOf()) }
    // A-5 was stored after the list loaded, so it stays hidden until the list is refreshed.
    assertFalse(shows(hasText("A-5")))
    // A long downward swipe that starts at the top row triggers pull to refresh.
    compose.onNode(hasText("A-4"), useUnmergedTree = true).performTouchInput { swipeDown(startY = top, endY = top + 1500f) }
    waitUntil("the list refreshed") { shownIds("A-1", "A-2", "A-3", "A-4", "A-5") == listOf("A-5", "A-4", "A-1", "A-3", "A-2") }
  }

  @Test
  fun drawerFiltersByIdAndResets() {
    open(snap("7001", 1) to listOf(), snap("8002", 2) to listOf(), snap("7003", 3) to listOf())
    waitForText("8002")
    tap(topBarButtons()[0])
    waitForText("筛选条件")
    typeInto("单号(ID)", "70")
    // Only the ids that start with 70 stay, still newest first.
    waitUntil("only the 70 ids") { shownIds("7001", "8002", "7003") == listOf("7003", "7001") }
    click("重置")
    waitUntil("every id again") { shownIds("7001", "8002", "7003") == listOf("7003", "8002", "7001") }
    back()
    // The closed drawer stays in the tree, pushed off screen to the left, so its right edge is
    // checked instead of whether it is shown.
    waitUntil("the drawer closed") { compose.onNode(hasText("筛选条件")).fetchSemanticsNode().boundsInRoot.right <= 0f }
  }

  @Test
  fun scannedCodeCreatesANewSnapshotOrOverridesAKnownOneAfterAsking() {
    open(snap("S-1", 1) to listOf("徽章" to 2))
    waitForText("S-1")
    scan(snapshotCode("S-2", null, "挂件" to 3))
    waitForText("已同步快照")
    // With no state in the code, the new snapshot is stored as new.
    waitUntil("S-2 stored and shown") { stored()["S-2"] == ("new" to listOf("挂件" to 3)) && shows(hasText("S-2")) }

    scan(snapshotCode("S-1", "pending", "立牌" to 5))
    waitForText("是否覆盖旧的快照?")
    // Before the override is confirmed, the known snapshot keeps its old state and rows.
    assertEquals("new" to listOf("徽章" to 2), stored()["S-1"])
    click("确定")
    // 已分拣 is the label shown for the pending state.
    waitUntil("S-1 overridden") { stored()["S-1"] == ("pending" to listOf("立牌" to 5)) && shows(hasText("已分拣")) }
  }

  @Test
  fun pickedStateCodeUpdatesAKnownSnapshotAndIsRefusedForAnUnknownOne() {
    open(snap("S-1", 1) to listOf("徽章" to 2))
    waitForText("S-1")
    pick(stateCode("S-1", "finish"))
    waitForText("是否更新单据状态?")
    click("确定")
    // A state code changes only the state; the rows stay as they were.
    waitUntil("S-1 finished") { stored()["S-1"] == ("finish" to listOf("徽章" to 2)) && shows(hasText("已完成")) }

    pick(stateCode("S-9", "finish"))
    waitForText("没有此快照，无法更新状态")
    // A state code for an unknown id stores nothing.
    assertEquals(setOf("S-1"), stored().keys)
  }

  @Test
  fun chipShowsTheStateCodeAndOnTheDetailPageChangesTheStateAfterConfirming() {
    open(snap("S-1", 1, "finish") to listOf("徽章" to 2))
    waitForText("S-1")
    click("已完成")
    waitForText("盲商品二维码，请盖红章")
    // The list chip shows only the state code: id, state and type.
    waitUntil("the state code") { shownCode() == """{"id":"S-1","state":"finish","type":"state"}""" }
    backInDialog()
    waitUntil("the code closed") { !shows(hasText("盲商品二维码，请盖红章")) }

    openDetail("S-1")
    click("已完成")
    waitForText("已分拣")
    click("已分拣")
    waitForText("已无未勾选条目, 确定吗")
    click("确定")
    // Changing the state from the detail page needs the extra confirmation; after it the chip
    // reads 已分拣 in place of 已完成.
    waitUntil("S-1 pending") { stored()["S-1"]?.first == "pending" && shows(hasText("已分拣")) && !shows(hasText("已完成")) }
  }

  @Test
  fun detailPageShowsTheItemsAndTheCodeAndDeletesAfterConfirming() {
    open(snap("S-1", 1) to listOf("徽章" to 2, "挂件" to 1), snap("S-2", 2) to listOf())
    waitForText("S-1")
    openDetail("S-1")
    waitForText("徽章"); waitForText("x 2"); waitForText("挂件"); waitForText("x 1")
    // On the detail page the first top bar button opens the menu that holds 同步数据.
    tap(topBarButtons()[0])
    click("同步数据")
    waitForText("单据ID: S-1")
    waitUntil("the snapshot code") {
      // The snapshot code carries every field in this order, with each number written as a string.
      shownCode() == """{"id":"S-1","createTime":"2024-05-01T10:00:00","list":[["徽章","2"],["挂件","1"]],"state":"new"}"""
    }
    backInDialog()
    waitUntil("the code closed") { !shows(hasText("单据ID: S-1")) }

    // The second top bar button deletes the snapshot, once the deletion is confirmed.
    tap(topBarButtons()[1])
    waitForText("确认删除快照吗")
    click("确认")
    waitUntil("S-1 deleted and the list back") { stored().keys == setOf("S-2") && shows(hasText("S-2")) && !shows(hasText("S-1")) }
  }
}
