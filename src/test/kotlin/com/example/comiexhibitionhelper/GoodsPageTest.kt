/*
 * Runs the Goods tab of the app on a local database, one scenario per test: listing, editing,
 * adding, deleting, check mode and sets, discounts, QR and barcode export, and CSV export and
 * import. openGoods seeds the database and steps the Compose clock by hand until the Goods page
 * shows. After that, tests drive the UI through touch(), which retries taps on windows not yet
 * ready for input, and through until(), which runs frames against a wall-clock timeout. Results
 * are checked by querying the DAOs directly. Pickers and the scan screen are answered through the
 * shadow of the running activity. Two-phone tests close the app and reopen it on a second database
 * file.
 */
package com.example.comiexhibitionhelper

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.ContentUris
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Tag
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.data.model.room.TagGoodCrossRef
import com.example.comiexhibitionhelper.ui.components.MLKitScanActivity
import com.king.mlkit.vision.barcode.BarcodeCameraScanActivity
import com.king.mlkit.vision.barcode.BarcodeDecoder
import com.example.comiexhibitionhelper.service.AppDatabase
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The Goods tab of the running app, on a local database: goods, tags, check mode, discounts, codes and CSV. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoodsPageTest : AppTest() {
  private lateinit var db: AppDatabase
  /**
   * -1 until openGoods reads the group's id; every seeded good and ticket is put in that group.
   */
  private var groupId = -1

  /** A local setup with the goods given, then the app opened on its Goods tab. */
  private fun openGoods(vararg goods: Good, database: String = "goods.db", seed: suspend AppDatabase.() -> Unit = {}) {
    db = localSettings(database)
    runBlocking {
      // The setup must hold a group named "stall"; the !! operators fail the test if it is missing
      // or has no id.
      groupId = db.groupDao().getByName("stall")!!.id!!
      // Goods are inserted in argument order with the group id overwritten. Tests rely on this:
      // they refer to the first two goods as ids 1 and 2, for example setIds "1,2" or goodId = 2.
      goods.forEach { db.goodDao().createGood(it.copy(groupId = groupId)) }
      // The seed runs after the goods, so it can refer to their ids.
      db.seed()
    }
    // The start page's animations keep an auto-advancing clock from ever getting idle while the
    // pages change, so the clock is stepped by hand until the Goods tab is shown.
    compose.mainClock.autoAdvance = false
    launch()
    var frames = 0
    // At most 1500 frames; the loop stops earlier once the start page's text appears.
    while (!shows(hasText("标签多选")) && frames++ < 1500) frame()
    // The bounds of the unmerged tab label locate the Goods tab.
    val label = compose.onNode(hasText("商品"), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
    // Taps through the root node at a point 20 px above the label's top edge, centred horizontally
    // on the label.
    compose.onAllNodes(isRoot())[0].performTouchInput { click(Offset(label.center.x, label.top - 20f)) }
    // Sixty frames let the page switch before the clock is allowed to advance on its own.
    frames(60)
    compose.mainClock.autoAdvance = true
    // The add button's description marks that the Goods page is showing.
    until("the goods page") { shows(hasContentDescription("新增")) }
  }

  /** Runs frames until the condition holds; the toast is named on a timeout. */
  private fun until(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    // Wall-clock time, so stepping frames does not stretch the timeout.
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
      // The latest toast appears in the failure message, which shows any error the app reported.
      check(System.currentTimeMillis() < end) { "timed out waiting for $what; toast: ${ShadowToast.getTextOfLatestToast()}" }
      frame()
    }
  }

  private fun see(text: String) = until("\"$text\" on screen") { shows(hasText(text)) }
  private fun tap(text: String) = touch { click(text) }
  /**
   * Runs frames after typing so that the field's new text is composed before the next step.
   */
  private fun type(label: String, text: String) { typeInto(label, text); frames() }
  private fun SemanticsNodeInteraction.tapIt() = touch { performClick() }

  /** A touch, tried again a few frames later while a new window is not ready for input yet. */
  private fun touch(action: () -> Unit) {
    // Up to five attempts. Only an AssertionError whose message mentions "inject" is retried; any
    // other error, or a failure on the fifth attempt, is rethrown.
    for (attempt in 1..5) {
      try { action(); break } catch (e: AssertionError) {
        if (attempt == 5 || e.message?.contains("inject") != true) throw e
        frames(20)
      }
    }
    // Reached only after a successful action, so the UI settles before the next step.
    frames()
  }

  /**
   * Null when no good has that name, and also when more than one does.
   */
  private fun good(name: String) = runBlocking { db.goodDao().findAll().singleOrNull { it.name == name } }
  private fun tagsOf(name: String) = runBlocking {
    // single() fails unless exactly one good has the name; the tag names are sorted so comparisons
    // ignore order.
    db.goodDao().getGoodWithTags().single { it.good.name == name }.tags.map { it.name }.sorted()
  }

  private fun icon(description: String) = compose.onNode(hasContentDescription(description)).tapIt()
  private fun longPress(text: String) =
    touch { compose.onNode(hasText(text), useUnmergedTree = true).performTouchInput { longClick() } }

  /** Answers the activity the app started last for a result (a picker or the scan screen) with [data]. */
  private fun answerLastRequest(data: Intent?, code: Int = Activity.RESULT_OK) {
    // Takes the next pending for-result request from the activity's shadow and delivers the result
    // to it using that request's own intent.
    scenario!!.onActivity { activity ->
      val started = shadowOf(activity).nextStartedActivityForResult
      shadowOf(activity).receiveResult(started.intent, code, data)
    }
    frames()
  }

  /** A picture "in the gallery": a file whose uri a picker would hand back. */
  private fun pictureUri(name: String, bitmap: Bitmap): Uri {
    val file = File(app.cacheDir, name)
    // The image is written as PNG, and the file uri is what a picker result would carry.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
  }

  @Test
  fun listShowsTheGoodsAndPullingRefreshesIt() {
    openGoods(Good(name = "徽章", price = 12.5, stock = 30), Good(name = "挂件", price = 8.0, stock = 4))
    see("徽章")
    assertTrue(shows(hasText("挂件")))
    assertTrue(shows(hasText("30")))
    // Inserted straight into the database, so the list shows it only after the pull refresh below.
    runBlocking { db.goodDao().createGood(Good(groupId = groupId, name = "立牌", price = 20.0, stock = 2)) }
    // Drags 1500 px down from the top of the first card to trigger the refresh.
    compose.onNode(hasText("徽章"), useUnmergedTree = true).performTouchInput { swipeDown(startY = top, endY = top + 1500f) }
    frames()
    see("立牌")
  }

  /** The close icon on the chip labelled [text]. */
  private fun chipClose(text: String) =
    compose.onNode(hasClickAction() and hasAnySibling(hasText(text)), useUnmergedTree = true).tapIt()

  @Test
  fun editASetKeepsItsLinksAndChangesItsTags() {
    openGoods(Good(name = "徽章", price = 12.5), Good(name = "挂件", price = 8.0)) {
      tagDao().create(Tag("旧"), Tag("新"), Tag("空"))
      // A set whose setIds "1,2" links the two goods above, tagged with 旧.
      goodDao().insert(Good(groupId = groupId, name = "套装", price = 18.0, setIds = "1,2"), listOf(Tag("旧")))
    }
    see("套装")
    click("套装"); widenDialogs()
    see("商品名称")
    assertTrue("a set's form has no stock", !shows(hasText("库存")))
    compose.onNode(hasSetTextAction() and hasText("商品名称")).performTextReplacement("大套装"); frames()
    chipClose("旧")
    compose.onNode(tagPageChip).performClick(); widenDialogs()
    // The first toggle puts the tag page in a mode where a chip's close icon deletes the tag from
    // the database, as the wait below checks. The second toggle switches back before 新 is
    // selected.
    compose.onNode(isToggleable()).tapIt()
    chipClose("空")
    until("the unused tag deleted") { runBlocking { db.tagDao().findAll() }.none { it.name == "空" } }
    compose.onNode(isToggleable()).tapIt()
    compose.onNode(chip("新")).tapIt()
    click("确定"); widenDialogs()
    see("商品名称")
    tap("确定")
    until("the edit stored") { good("大套装") != null }
    // Editing the set's name and tags leaves its links to the goods unchanged.
    assertEquals("1,2", good("大套装")!!.setIds)
    assertEquals(listOf("新"), tagsOf("大套装"))
    see("大套装")
  }

  /** The icon buttons on the card that shows [text], left to right (edit, delete). */
  private fun buttonsOn(text: String): List<SemanticsNodeInteraction> {
    // The card is the clickable node that carries the text; buttons are the clickable nodes with
    // no Text property whose centre lies inside the card.
    val card = compose.onNode(hasClickAction() and hasText(text)).fetchSemanticsNode().boundsInRoot
    val buttons = compose.onAllNodes(hasClickAction() and SemanticsMatcher("no text") {
      !it.config.contains(SemanticsProperties.Text)
    })
    // Nodes are read by index because onAllNodes gives a collection, not a list. Sorting by left
    // edge makes last() the rightmost button, delete.
    return (0 until buttons.fetchSemanticsNodes().size).map { buttons[it] }
      .filter { card.contains(it.fetchSemanticsNode().boundsInRoot.center) }
      .sortedBy { it.fetchSemanticsNode().boundsInRoot.left }
  }

  /** The form's chip that opens the tag page. */
  private val tagPageChip get() = chip("选择标签")
  /**
   * Requiring the Selected key tells chips apart from plain text with the same label.
   */
  private fun chip(text: String) = hasText(text) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)
  /**
   * The clickable node inside the tag-name text field, which adds the typed tag.
   */
  private val sendTag = hasClickAction() and hasAnyAncestor(hasSetTextAction())

  @Test
  fun addAGoodWithItsImageAndTags() {
    openGoods(seed = { tagDao().create(Tag("周边")) })
    compose.onNode(hasContentDescription("新增")).performClick()
    widenDialogs()
    type("商品名称", "亚克力")
    // With only the name filled in, the confirm button stays disabled.
    compose.onNode(hasClickAction() and hasText("确定")).assertIsNotEnabled()
    type("价格", "15")
    type("库存", "9")
    type("备注", "限定")
    type("UUID", "u-1")
    tap("选择图片")
    val square = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
    // An 8×8 bitmap comes back as the picker's answer to the image request.
    answerLastRequest(Intent().setData(pictureUri("pick.png", square)))
    compose.onNode(tagPageChip).performClick()
    widenDialogs()
    type("标签名称", "新品")
    compose.onNode(sendTag, useUnmergedTree = true).tapIt()
    until("the new tag") { compose.onAllNodes(chip("新品")).fetchSemanticsNodes().isNotEmpty() }
    type("标签名称", "新品")
    compose.onNode(sendTag, useUnmergedTree = true).tapIt()
    // A second tag with the same name is refused with a toast and is not added.
    assertEquals("a duplicate name is refused", "标签已存在", ShadowToast.getTextOfLatestToast())
    compose.onNode(chip("新品")).tapIt()
    compose.onNode(chip("周边")).tapIt()
    click("确定"); widenDialogs()
    see("库存")
    tap("确定")
    until("the good stored") { runBlocking { db.goodDao().findAll() }.isNotEmpty() }
    val stored = good("亚克力")!!
    assertEquals(15.0, stored.price, 0.0)
    assertEquals(9, stored.stock)
    assertEquals("限定", stored.remark)
    assertEquals("u-1", stored.uuid)
    // The picked image is stored as a file under the app's files directory.
    assertTrue(File(stored.img!!).exists() && stored.img!!.startsWith(app.filesDir.path))
    assertEquals(listOf("周边", "新品").sorted(), tagsOf("亚克力"))
    see("亚克力")
  }

  @Test
  fun deleteAGoodButNotOneThatWasSold() {
    openGoods(Good(name = "徽章", price = 12.5), Good(name = "挂件", price = 8.0)) {
      val ticket = ticketDao().createTicket(Ticket(groupId = groupId, total = 8.0, createTime = "2026-12-12 10:00:00"))
      // A sale of good 2 (挂件) on the ticket, which blocks that good's deletion.
      ticketGoodDao().create(TicketGood(ticketId = ticket.toInt(), number = 1, goodId = 2))
    }
    see("挂件")
    buttonsOn("挂件").last().tapIt()
    see("如已有单据关联此商品，将无法删除")
    // For the sold good, the dialog warns and keeps confirm disabled.
    compose.onNode(hasClickAction() and hasText("确定")).assertIsNotEnabled()
    tap("取消")
    buttonsOn("徽章").last().tapIt()
    see("是否删除")
    tap("确定")
    until("the good deleted") { good("徽章") == null }
    assertNotNull(good("挂件"))
    until("the list without it") { !shows(hasText("徽章")) }
  }

  @Test
  fun checkModeSelectsAllAndCombinesThemIntoASet() {
    openGoods(Good(name = "徽章", price = 12.5, stock = 5), Good(name = "挂件", price = 8.0, stock = 3))
    see("徽章")
    // A long press on a card enters check mode.
    longPress("徽章")
    until("check mode") { shows(hasContentDescription("选择")) }
    icon("选择"); tap("取消选择")
    until("check mode left") { shows(hasContentDescription("新增")) }
    longPress("徽章")
    icon("选择"); tap("全选")
    // The batch button appears only once goods are checked.
    until("both checked") { shows(hasContentDescription("批量设置")) }
    compose.onNode(hasContentDescription("批量设置")).performClick(); widenDialogs()
    type("商品名称", "套装")
    type("价格", "18")
    assertTrue("a set's form has no stock", !shows(hasText("库存")))
    tap("确定")
    until("the set stored") { good("套装") != null }
    // The new set lists the checked goods' ids in setIds.
    assertEquals("1,2", good("套装")!!.setIds)
    until("check mode left") { shows(hasContentDescription("新增")) }
    see("套装")
  }

  @Test
  fun discountsAreAddedEditedAndDeleted() {
    openGoods(Good(name = "徽章", price = 12.5))
    compose.onNode(hasClickAction() and hasText("优惠编辑")).tapIt()
    until("the discounts tab") { shows(hasContentDescription("新增折扣")) }
    compose.onNode(hasContentDescription("新增折扣")).performClick(); widenDialogs()
    // Saving the empty form shows the missing-name message and keeps the dialog open.
    tap("保存")
    see("请输入优惠名称")
    type("活动名称", "满百赠")
    type("满减金额 (元)", "100")
    compose.onNode(hasText("选择赠送商品")).tapIt()
    // The gift list shows each good as its name and price.
    tap("徽章 - ¥12.5")
    tap("保存")
    see("满百赠")
    compose.onNode(hasContentDescription("新增折扣")).performClick(); widenDialogs()
    type("活动名称", "满减活动")
    // Switches the discount's type before the reduction fields are filled.
    tap("满减")
    type("满减金额 (元)", "50")
    type("减免金额", "5")
    tap("保存")
    see("满减活动")
    // A lambda, so every call queries again; sorting by id gives creation order.
    val discounts = { runBlocking { db.discountDao().findAllByGroupId(groupId) }.sortedBy { it.id } }
    val gift = discounts()[0]
    // The gift discount has type 1, a threshold of 100, the chosen good, and a quantity of 1.
    assertEquals(1, gift.type); assertEquals(100.0, gift.conditionPrice, 0.0)
    assertEquals(good("徽章")!!.id, gift.goodId); assertEquals(1, gift.goodNum)
    assertEquals(5.0, discounts()[1].reductionPrice!!, 0.0)
    // A long press on a discount opens its editor with the current name.
    compose.onNode(hasText("满减活动"), useUnmergedTree = true).performTouchInput { longClick() }; widenDialogs()
    compose.onNode(hasSetTextAction() and hasText("满减活动")).performTextReplacement("满五十减五"); frames()
    tap("保存")
    see("满五十减五")
    assertEquals(listOf("满百赠", "满五十减五"), discounts().map { it.name })
    buttonsOn("满百赠").last().tapIt()
    see("是否删除")
    tap("确认")
    // One discount is left after the gift discount is deleted.
    until("the discount deleted") { discounts().size == 1 }
  }

  /** The window on top (a dialog's), drawn into a bitmap. */
  private fun topWindow(): Bitmap {
    // Reads WindowManagerGlobal's view list by reflection; the last view is the topmost window,
    // the code dialog, which is drawn at its own size.
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
    val view = views.last() as View
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
  }

  /** A second phone: the app restarted on a database of its own, holding [goods]. */
  private fun openAnotherPhone(vararg goods: Good) {
    // Closes the app and calls forgetProcessState before reopening on a separate database file, so
    // the two phones share no data.
    close(); forgetProcessState()
    openGoods(*goods, database = "goods-b.db")
  }

  @Test
  fun goodsQrCodeIsScannedOrPickedIntoAnotherPhone() {
    openGoods(Good(name = "徽章", price = 12.5, stock = 5, uuid = "u-1"), Good(name = "挂件", price = 8.0, stock = 3, uuid = "u-2")) {
      tagDao().create(Tag("周边"))
      goodDao().insert(Good(groupId = groupId, name = "套装", price = 18.0, setIds = "1,2", uuid = "u-3"), listOf(Tag("周边")))
    }
    see("套装")
    longPress("徽章")
    icon("选择"); tap("全选")
    icon("更多操作")
    tap("导出为二维码")
    frames()
    // The captured bitmap is used twice: as the camera frame and as the gallery picture.
    val code = topWindow()

    // the other phone holds the set's part 挂件 already (under another id)
    openAnotherPhone(Good(name = "挂件", price = 8.0, stock = 3, uuid = "u-2"))
    see("挂件")
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // The scan screen receives this bitmap as its next camera frame.
    BarcodeCameraScanActivity.nextFrame = code
    icon("扫码"); tap("扫描二维码")
    // The scan activity is built from the app's own request intent and run to idle; its result is
    // handed back to the app as the answer to that request.
    scenario!!.onActivity { activity ->
      val request = shadowOf(activity).nextStartedActivityForResult
      val scan = Robolectric.buildActivity(MLKitScanActivity::class.java, request.intent).setup().get()
      shadowOf(Looper.getMainLooper()).idle()
      shadowOf(activity).receiveResult(request.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
    }
    frames()
    // Three goods: the 挂件 already here, plus the imported 徽章 and 套装.
    until("the goods synced") { runBlocking { db.goodDao().findAll() }.size == 3 }
    val set = good("套装")!!
    assertEquals("u-3", set.uuid)
    // The set's ids are rewritten to this phone's ids, matched by uuid, since 挂件 has a different
    // id here.
    assertEquals(listOf(good("徽章")!!.id, good("挂件")!!.id).joinToString(","), set.setIds)
    assertEquals(listOf("周边"), tagsOf("套装"))
    see("套装")

    icon("扫码"); tap("从相册中选择二维码")
    answerLastRequest(Intent().setData(pictureUri("code.png", code)))
    see("同步商品成功")
    // Importing the same code from the gallery reports success but adds nothing.
    assertEquals("goods already here by uuid are not added again", 3, runBlocking { db.goodDao().findAll() }.size)
  }

  @Test
  fun inboundCodesAreSavedToTheGallery() {
    openGoods(Good(name = "徽章", price = 12.5, uuid = "u-1"))
    see("徽章")
    longPress("徽章")
    until("check mode") { shows(hasContentDescription("选择")) }
    // In check mode the card has a single icon button, which checks it.
    buttonsOn("徽章").single().tapIt()
    // The gallery: what the app writes to the rows it inserts into MediaStore.
    val gallery = (0L..4L).associateWith { ByteArrayOutputStream() }
    gallery.forEach { (id, stream) ->
      shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), stream)
    }
    icon("更多操作")
    tap("导出入库二维码")
    until("the QR code saved") { ShadowToast.getTextOfLatestToast() == "二维码已保存到相册" }
    icon("更多操作")
    tap("导出入库条码")
    until("the barcode saved") { ShadowToast.getTextOfLatestToast() == "条码已保存到相册" }
    val saved = shadowOf(app.contentResolver).insertStatements.map { it.contentValues }
    // Each display name is compared only up to its last underscore, because the part after it
    // varies.
    assertEquals(listOf("入库二维码_徽章_", "入库条码_徽章_"), saved.map { it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).substringBeforeLast("_") + "_" })
    assertTrue(saved.all { it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) == "Pictures/ComiExhibitionHelper" })
    val images = gallery.values.map { it.toByteArray() }.filter { it.isNotEmpty() }
      .map { BitmapFactory.decodeByteArray(it, 0, it.size) }
    assertEquals(2, images.size)
    // The images stay in row order, so the first is the QR code, which decodes to the good's uuid.
    assertEquals("u-1", BarcodeDecoder.process(images[0], null).result.first().rawValue)
  }

  @Test
  fun inboundBarcodeCarriesAnAllDigitIdWhole() {
    // 14 digits, and 13 digits whose last is not their check digit: neither is an EAN-13.
    openGoods(Good(name = "徽章", price = 12.5, uuid = "12345678901284"), Good(name = "挂件", price = 8.0, uuid = "1234567890123"))
    see("挂件")
    val gallery = (0L..4L).associateWith { ByteArrayOutputStream() }
    gallery.forEach { (id, stream) ->
      shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), stream)
    }
    longPress("徽章")
    until("check mode") { shows(hasContentDescription("选择")) }
    // For each good: check it, export its barcode, wait for the saved toast or the failure text,
    // then uncheck it so the next export covers only one good.
    listOf("徽章", "挂件").forEachIndexed { i, name ->
      buttonsOn(name).single().tapIt()
      icon("更多操作")
      tap("导出入库条码")
      // A toast count of i + 1 means this good's save has happened.
      until("the barcode of $name saved or refused") { ShadowToast.shownToastCount() == i + 1 || shows(hasText("生成条码失败")) }
      buttonsOn(name).single().tapIt()
    }
    val images = gallery.values.map { it.toByteArray() }.filter { it.isNotEmpty() }
      .map { BitmapFactory.decodeByteArray(it, 0, it.size) }
    // Each barcode decodes to its whole id, with no digit dropped or added.
    assertEquals(listOf("12345678901284", "1234567890123"), images.map { BarcodeDecoder.process(it, null).result.single().rawValue })
  }

  @Test
  fun goodsCsvIsExportedAndImportedIntoAnotherPhone() {
    openGoods(Good(name = "徽章", price = 12.5, stock = 5, uuid = "u-1", remark = "限定"), Good(name = "挂件", price = 8.0, stock = 3, uuid = "u-2")) {
      tagDao().create(Tag("周边"))
      goodDao().connectTags(TagGoodCrossRef(1, "周边"))
    }
    see("挂件")
    longPress("徽章")
    icon("选择"); tap("全选")
    icon("更多操作")
    tap("导出为 scv 文件")
    val exported = ByteArrayOutputStream()
    val document = Uri.parse("content://documents.test/goods.csv")
    // The stream is registered before the create-document request is answered, so the export
    // writes into it.
    shadowOf(app.contentResolver).registerOutputStream(document, exported)
    answerLastRequest(Intent().setData(document))
    // Copied to a file, because the second phone imports it through a file uri.
    val file = File(app.cacheDir, "goods.csv").apply { writeBytes(exported.toByteArray()) }
    val lines = file.readLines()
    // One line comes ahead of the two goods; the line for 徽章 carries its tag and uuid.
    assertEquals(3, lines.size)
    assertTrue(lines[1], lines[1].contains("徽章") && lines[1].contains("周边") && lines[1].contains("u-1"))

    openAnotherPhone()
    icon("导入CSV")
    answerLastRequest(Intent().setData(Uri.fromFile(file)))
    // Both goods arrive on the empty second database.
    until("the goods imported") { runBlocking { db.goodDao().findAll() }.size == 2 }
    val badge = good("徽章")!!
    assertEquals(12.5, badge.price, 0.0); assertEquals(5, badge.stock); assertEquals("限定", badge.remark); assertEquals("u-1", badge.uuid)
    // The import restores the good's tag as well as its fields.
    assertEquals(listOf("周边"), tagsOf("徽章"))
    see("挂件")
  }
}
