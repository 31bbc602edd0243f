package com.example.comiexhibitionhelper

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.example.comiexhibitionhelper.data.model.room.Discount
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Tag
import com.example.comiexhibitionhelper.data.model.room.TagGoodCrossRef
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.GoodDao
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.ui.components.MLKitScanActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.king.mlkit.vision.barcode.BarcodeCameraScanActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.Locale

/** The Tickets page in local mode: build an order from the goods, tags and discounts of the database, and save it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TicketsPageTest : AppTest() {
  /**
   * Set by start; the tests read back through it what the page wrote.
   */
  private lateinit var db: AppDatabase

  /**
   * Two tags and four goods (徽章 id 1, 画集 id 2, 周边本 id 3 in both tags, 贴纸 id 4), a set of 徽章 and 画集 (id 5),
   * and on demand a 满赠 (one 贴纸 from 50) and a 满减 (5 off from 80); [more] adds to the goods. The page opens in
   * the given layout.
   */
  private fun start(layout: String = "side", discounts: Boolean = false, more: suspend GoodDao.() -> Unit = {}) {
    db = localSettings("tickets.db")
    settings(PreferencesKeys.SwitchLayout to layout)
    runBlocking {
      db.tagDao().create(Tag("周边"), Tag("本子"))
      val goods = db.goodDao()
      goods.insert(Good(name = "徽章", price = 10.0, stock = 8, uuid = "BADGE-001"), listOf(Tag("周边")))
      goods.insert(Good(name = "画集", price = 30.0, stock = 4, uuid = "6901234567892"), listOf(Tag("本子")))
      goods.insert(Good(name = "周边本", price = 20.0, stock = 1, uuid = "MIX-001"), listOf(Tag("周边"), Tag("本子")))
      goods.insert(Good(name = "贴纸", price = 2.0, stock = 20, uuid = "STICKER-001"), listOf())
      // setIds "1,2" are 徽章 and 画集 by their insertion order, and no stock is given, so the set's
      // card is bound by its parts' stock.
      goods.insert(Good(name = "套装", price = 35.0, setIds = "1,2", uuid = "SET-001"), listOf())
      goods.more()
      if (discounts) {
        db.discountDao().create(Discount(name = "送贴纸", type = 1, groupId = 1, conditionPrice = 50.0, goodId = 4, goodNum = 1))
        db.discountDao().create(Discount(name = "减五元", type = 2, groupId = 1, conditionPrice = 80.0, reductionPrice = 5.0))
      }
    }
    // The clock stands still until the goods are on the page and runs by frames for a second, so the page
    // settles: with the clock running from the launch, Compose did not get idle here.
    settle { launch() }
    waitForText("套装")
  }

  /**
   * Runs [action] with the clock held, then steps it by hand. It takes up to 1500 frames, idling
   * the main looper with a 10 ms pause each, until 套装 shows, then 60 frames more. If 套装 never
   * shows, the loop just ends and start's waitForText fails.
   */
  private fun settle(action: () -> Unit) {
    compose.mainClock.autoAdvance = false
    action()
    var frames = 0
    while (!shows(hasText("套装")) && frames++ < 1500) {
      shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); compose.mainClock.advanceTimeByFrame()
    }
    repeat(60) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }
    // Back to auto-advance, so the tests' waits drive the clock again.
    compose.mainClock.autoAdvance = true
  }

  @After
  fun noFrame() {
    // nextFrame is static, so it is cleared after each test to keep a queued frame from being
    // scanned in the next one.
    BarcodeCameraScanActivity.nextFrame = null
  }

  /**
   * Every text of the matching nodes, unmerged by default. With merged, a node's children's texts
   * come in order, such as a line's " x " and then its count.
   */
  private fun texts(matcher: SemanticsMatcher = SemanticsMatcher("any") { true }, merged: Boolean = false) =
    compose.onAllNodes(matcher, useUnmergedTree = !merged).fetchSemanticsNodes()
      .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }

  /** The good's card in the goods list (the first clickable that names it). */
  private fun card(name: String) = compose.onAllNodes(hasClickAction() and hasText(name))[0]

  /** What the good's card shows: name, price and the stock left. */
  private fun cardShows(name: String, vararg what: String) =
    waitUntil("$name showing ${what.toList()}") { texts(hasClickAction() and hasText(name), merged = true).take(what.size) == what.toList() }

  private fun tapGood(name: String, times: Int = 1) = repeat(times) { card(name).performClick(); compose.waitForIdle() }

  @Test
  fun oneTagOrSeveralFilterTheGoods() {
    start()
    click("周边")
    waitUntil("only the goods tagged 周边") { !shows(hasText("画集")) }
    assertTrue(shows(hasText("徽章")) && shows(hasText("周边本")) && !shows(hasText("套装")))
    compose.onNode(isToggleable()).performClick()
    click("本子")
    waitUntil("only the good in both tags") { !shows(hasText("徽章")) }
    assertTrue(shows(hasText("周边本")) && !shows(hasText("画集")))
  }

  @Test
  fun normalLayoutRowTapLowersTheEditorSetsAndASwipeRemoves() {
    start("normal")
    tapGood("徽章", 3)
    tapGood("画集")
    // The merged 徽章 nodes are its card and its line, and the line holds the count 3.
    waitUntil("徽章 x 3 in the order") { texts(hasText("徽章"), merged = true).contains("3") }
    // A tap on the line lowers it by one: 3 to 2, leaving the card at 8 - 2 = 6.
    row("徽章").performClick()
    waitUntil("徽章 x 2") { texts(hasText(" x "), merged = true).windowed(2).any { it == listOf(" x ", "2") } }
    cardShows("徽章", "徽章", "10", "6")
    // The long press opens the line editor, and 5 leaves 8 - 5 = 3 on the card.
    row("徽章").performTouchInput { longClick() }
    compose.onNode(hasSetTextAction()).performTextReplacement("5")
    click("确认")
    cardShows("徽章", "徽章", "10", "3")
    // The swipe starts 1 px inside the line's right edge and runs 1500 px left.
    row("画集").performTouchInput { swipeLeft(startX = right - 1f, endX = right - 1500f) }
    waitUntil("画集 leaves the order") { compose.onAllNodes(hasClickAction() and hasText("画集")).fetchSemanticsNodes().size == 1 }
    // With the line gone, all 4 of 画集 are free again.
    cardShows("画集", "画集", "30", "4")
  }

  /** A key of the quantity keypad: a button whose only text is [text]. */
  private fun key(text: String) =
    hasClickAction() and hasText(text) and SemanticsMatcher("one text") { it.config.getOrElseNullable(SemanticsProperties.Text) { null }?.size == 1 }

  @Test
  fun sideLayoutTapsTheDialogTheSwipeAdjusterAndTheCartSetTheQuantity() {
    start(discounts = true)
    tapGood("徽章", 2)
    cardShows("徽章", "徽章", "10", "6")
    waitForText("x 2")
    // The quantity chip opens the keypad dialog for this line.
    click("x 2")
    // the free stock and the line's own quantity
    waitForText("最多 8")
    // the keypad's keys by their click action: a touch there was not injected into the dialog's window
    listOf("C", "4", "确认").forEach { compose.onNode(key(it)).performSemanticsAction(SemanticsActions.OnClick) }
    waitForText("x 4")
    cardShows("徽章", "徽章", "10", "4")
    // two fingers drag right over the card: both fingers' moves add up, +1 per 50 px after the first 50 (10 moves of 15 px: +2)
    card("徽章").performTouchInput {
      down(0, center); down(1, center + Offset(0f, 20f))
      repeat(5) { moveBy(0, Offset(15f, 0f)); moveBy(1, Offset(15f, 0f)) }
      up(1); up(0)
    }
    waitForText("x 6")
    cardShows("徽章", "徽章", "10", "2")
    // 60: one 贴纸 given; the cart's keypad allows what the card's does (20 - 1 given - 3 held, plus the line's 3)
    tapGood("贴纸", 3)
    cardShows("贴纸", "贴纸", "2", "16")
    openCart()
    // onLast picks the cart's line over the page's own.
    compose.onAllNodes(hasClickAction() and hasText("x 3")).onLast().performClick()
    waitForText("最多 19")
  }

  /** Two fingers drag right over the good's card, 15 px a move each, [moves] times. */
  private fun TouchInjectionScope.twoFingerDrag(moves: Int) {
    down(0, center); down(1, center + Offset(0f, 20f))
    repeat(moves) { moveBy(0, Offset(15f, 0f)); moveBy(1, Offset(15f, 0f)) }
  }

  /** The first finger slides up off the card, so that its lift is no tap on the card. */
  private fun TouchInjectionScope.offTheCard() = moveBy(0, Offset(0f, -200f))

  @Test
  fun theSwipeAdjusterKeepsToTheLimitTheOrderLeftIt() {
    start()
    // the card's gesture handler starts at this tap, when the limit is 8; the set then lowers it to 7
    tapGood("徽章")
    tapGood("套装")
    cardShows("徽章", "徽章", "10", "6")
    // 40 moves of 15 px give 600 px, and the 550 px past the first 50 would add 11. The line stops
    // at 7, so the card shows 0.
    card("徽章").performTouchInput { twoFingerDrag(20); offTheCard(); up(1); up(0) }
    waitForText("x 7")
    cardShows("徽章", "徽章", "10", "0")
  }

  @Test
  fun liftingOneOfTwoFingersCommitsTheSwipe() {
    start()
    tapGood("徽章", 2)
    // +2 when the first finger lifts; the finger left moving alone changes nothing
    card("徽章").performTouchInput {
      twoFingerDrag(5); up(1)
      repeat(10) { moveBy(0, Offset(15f, 0f)) }
      offTheCard(); up(0)
    }
    waitForText("x 4")
    cardShows("徽章", "徽章", "10", "4")
  }

  @Test
  fun aSetTakesItsPartsStock() {
    start()
    tapGood("套装")
    // One set holds one of each part: 徽章 8 - 1, 画集 4 - 1.
    cardShows("徽章", "徽章", "10", "7")
    cardShows("画集", "画集", "30", "3")
    // The set's card shows 3, the same as 画集, its part with the least left.
    cardShows("套装", "套装", "35", "3")
    // a saved set still takes its parts' stock in the cart's keypad
    save()
    waitForText("保存成功, 单号:")
    cardShows("徽章", "徽章", "10", "7")
    tapGood("徽章")
    openCart()
    compose.onAllNodes(hasClickAction() and hasText("x 1")).onLast().performClick()
    // 7 is the 6 left free after the saved set and this line, plus the line's own 1.
    waitForText("最多 7")
  }

  @Test
  fun aSetTakesTheStockOfAPartFilteredOutByTags() {
    // 套装 (id 5) joins the tag 周边, so it stays in view when 画集, tagged 本子 only, is filtered out.
    start("normal") { connectTags(TagGoodCrossRef(5, "周边")) }
    tapGood("画集", 4)
    // All 4 of 画集 are held, so the set it belongs to has none free.
    cardShows("套装", "套装", "35", "0")
    click("周边")
    waitUntil("画集's card filtered out") { compose.onAllNodes(hasClickAction() and hasText("画集")).fetchSemanticsNodes().size == 1 }
    // a tap on 画集's line, the one clickable left that names it, frees one while its card is out of view
    click("画集")
    cardShows("套装", "套装", "35", "1")
    tapGood("套装")
    waitUntil("套装 in the order") { compose.onAllNodes(hasClickAction() and hasText("套装")).fetchSemanticsNodes().size == 2 }
    // The set takes the one 画集 that the line gave back.
    cardShows("套装", "套装", "35", "0")
  }

  /** The order's line of the good (the second clickable that names it, after its card). */
  private fun row(name: String) = compose.onAllNodes(hasClickAction() and hasText(name))[1]

  @Test
  fun aSetAndItsPartInOneOrderEachKeepTheirShareOfTheStock() {
    start("normal")
    tapGood("套装")
    tapGood("徽章", 3)
    // 8 - 1 for the set - 3 for the line.
    cardShows("徽章", "徽章", "10", "4")
    row("徽章").performClick()
    cardShows("徽章", "徽章", "10", "5")
    row("套装").performTouchInput { longClick() }
    compose.onNode(hasSetTextAction()).performTextReplacement("3")
    click("确认")
    // With the set at 3: 徽章 is 8 - 3 - 2 and 画集 is 4 - 3.
    cardShows("徽章", "徽章", "10", "3")
    cardShows("画集", "画集", "30", "1")
    // the line editor allows the free stock plus the line's own quantity: 3 + 2 for 徽章, then 0 + 3 for the set
    fun edit(name: String, refused: String, allowed: String) {
      row(name).performTouchInput { longClick() }
      compose.onNode(hasSetTextAction()).performTextReplacement(refused)
      compose.onNode(hasText("确认") and hasClickAction()).assertIsNotEnabledCompat()
      compose.onNode(hasSetTextAction()).performTextReplacement(allowed)
      click("确认")
    }
    edit("徽章", "6", "5")
    cardShows("徽章", "徽章", "10", "0")
    edit("套装", "4", "3")
    row("套装").performTouchInput { swipeLeft(startX = right - 1f, endX = right - 1500f) }
    waitUntil("套装 leaves the order") { compose.onAllNodes(hasClickAction() and hasText("套装")).fetchSemanticsNodes().size == 1 }
    // The set's 3 come back: 徽章 is 8 - 5 for its own line, and 画集 has all 4.
    cardShows("徽章", "徽章", "10", "3")
    cardShows("画集", "画集", "30", "4")
  }

  @Test
  fun aGiftIsCountedOnceOnItsCardAndEachSaveLowersItsCurrentStock() {
    start(discounts = true)
    tapGood("画集", 2)
    // 60 from two 画集 reaches the 满赠 at 50, so one 贴纸 is held.
    cardShows("贴纸", "贴纸", "2", "19")
    save()
    // The stored stock drops only on save: 20 - 1.
    waitUntil("the gift's stock lowered") { runBlocking { db.goodDao().findGoodById(4) }!!.stock == 19 }
    cardShows("画集", "画集", "30", "2")
    tapGood("画集", 2)
    // The second gift comes off the 19 the first save left, not off the 20 again.
    cardShows("贴纸", "贴纸", "2", "18")
    save()
    waitUntil("the second ticket's gift lowering the current stock") {
      runBlocking { db.ticketDao().findAllTickets().size == 2 && db.goodDao().findGoodById(4)!!.stock == 18 }
    }
  }

  @Test
  fun aGoodOutOfStockIsNotAddedPastItsStock() {
    start()
    // 周边本 has a stock of 1, so the second and third taps add nothing.
    tapGood("周边本", 3)
    cardShows("周边本", "周边本", "20", "0")
    assertTrue(shows(hasText("x 1")))
    assertFalse(shows(hasText("x 2")))
  }

  private fun qr(text: String): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
    // Pixel it sits at column it % 300 and row it / 300, the row-major order createBitmap reads
    // with a width of 300.
    val pixels = IntArray(300 * 300) { if (matrix[it % 300, it / 300]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888)
  }

  @Test
  fun theCameraScanAddsTheGoodOfTheCode() {
    start()
    // Granted so the scan page does not ask for the camera.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // The scanner reads this bitmap as its next camera frame.
    BarcodeCameraScanActivity.nextFrame = qr("BADGE-001")
    compose.onNode(hasContentDescription("摄像头扫码") and hasClickAction()).performClick()
    scenario!!.onActivity { main ->
      val request = shadowOf(main).nextStartedActivityForResult
      // Robolectric does not launch a started activity, so the scan page is built from the
      // request's intent and its result is handed back to the main page by hand.
      val scan = Robolectric.buildActivity(MLKitScanActivity::class.java, request.intent).setup().get()
      shadowOf(Looper.getMainLooper()).idle()
      // Decoding the frame finishes the scan page with its result.
      assertTrue(scan.isFinishing)
      shadowOf(main).receiveResult(request.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
    }
    waitForText("x 1")
    // 8 - 1 for the scanned 徽章.
    cardShows("徽章", "徽章", "10", "7")
  }

  private fun scannerGun(code: String) = scenario!!.onActivity { activity ->
    (code.map { KeyEvent.keyCodeFromString("KEYCODE_$it") } + KeyEvent.KEYCODE_ENTER).forEach {
      activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
      activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }
  }

  @Test
  fun theScannerGunAddsTheGoodOfTheCodeAndAnUnknownCodeSaysSo() {
    start()
    Thread.sleep(200); compose.waitForIdle() // the gun's field takes the focus after 100 ms
    scannerGun("6901234567892")
    waitForText("x 1")
    cardShows("画集", "画集", "30", "3")
    scannerGun("123")
    waitForText("未找到条码对应的商品: 123")
    // The unknown code adds nothing, so no line reaches x 2.
    assertFalse(shows(hasText("x 2")))
  }

  private fun openCart() {
    compose.onNode(hasText("总价:") and hasClickAction()).performClick()
    waitForText("购物车")
  }

  @Test
  fun aPriceWithAFractionShowsInALocaleWithADecimalComma() {
    val locale = Locale.getDefault()
    // The default is changed before start so the page formats under it, and it is put back in
    // finally for the tests that follow.
    Locale.setDefault(Locale.GERMANY)
    try {
      start { insert(Good(name = "明信片", price = 2.5, stock = 5, uuid = "CARD-001"), listOf()) }
      tapGood("明信片")
      waitForText("x 1")
      // 2.5 keeps its dot under GERMANY's decimal comma.
      cardShows("明信片", "明信片", "2.5", "4")
    } finally {
      Locale.setDefault(locale)
    }
  }

  @Test
  fun discountsFollowTheOrder() {
    start(discounts = true)
    tapGood("画集", 2)
    openCart()
    waitForText("满赠商品")
    // 60 reaches the 满赠 at 50 but not the 满减 at 80, so there is no 实付 line yet.
    assertTrue(shows(hasText("贴纸")) && !shows(hasText("实付:")))
    // a tap on the cart's line adds one more
    compose.onAllNodes(hasClickAction() and hasText("画集")).onLast().performClick()
    waitForText("实付:")
    // Three 画集 make 90: 5 off, 85 to pay, and the gift stays.
    assertTrue(shows(hasText(" 优惠: -¥5")) && shows(hasText("85")) && shows(hasText("满赠商品")))
  }

  private fun save() = compose.onNode(hasText("保存") and hasClickAction()).performClick()

  @Test
  fun savingWritesTheTicketLowersTheStockAndShowsItsQr() {
    start(discounts = true)
    tapGood("画集", 2)
    tapGood("徽章")
    save()
    waitForText(" 1")
    assertTrue(shows(hasText("保存成功, 单号:")))
    val ticket = runBlocking { db.ticketDao().findAllWithGoodsAndDiscounts() }.single()
    // Two 画集 and one 徽章 make 60 + 10 = 70. That reaches the 满赠 at 50 but not the 满减 at 80.
    assertEquals(70.0, ticket.ticket.total, 0.0)
    assertEquals(mapOf(2 to 2, 1 to 1), ticket.ticketGoods.associate { it.ticketGood.goodId to it.ticketGood.number })
    assertEquals(listOf(4 to 1), ticket.discountTicketGoods.map { it.discountTicketGood.goodId to it.discountTicketGood.number })
    // 贴纸's 20 less the one given.
    assertEquals(19, runBlocking { db.goodDao().findGoodById(4) }!!.stock)
    cardShows("画集", "画集", "30", "2")
    cardShows("徽章", "徽章", "10", "7")
    // The order is emptied after the save.
    assertFalse(shows(hasText("x 1")))
    // the snackbar's action, first on the line under its message (the dismiss button follows), opens the ticket's QR code
    val message = compose.onNode(hasText("保存成功, 单号:"), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
    compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
      .filter { !it.config.contains(SemanticsProperties.Text) && it.boundsInRoot.top in message.bottom..message.bottom + 40f }
      .minBy { it.boundsInRoot.left }
      .let { action -> compose.onNode(SemanticsMatcher("the action") { it.id == action.id }).performClick() }
    // The QR code opens in a window of its own, a second root, and the snackbar is gone.
    waitUntil("the ticket's QR code") { compose.onAllNodes(isRoot()).fetchSemanticsNodes().size == 2 && !shows(hasText("保存成功, 单号:")) }
    fun SemanticsNode.texts(): List<String> = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + children.flatMap { it.texts() }
    // Texts are gathered down from the second root, so nodes nested inside the dialog count.
    assertTrue("单据ID: ${ticket.ticket.id}" in compose.onAllNodes(isRoot()).fetchSemanticsNodes()[1].texts())
  }

  @Test
  fun anEmptyOrderIsNotSaved() {
    start()
    // The button is disabled, and the click that follows checks that no ticket is written anyway.
    compose.onNode(hasText("保存") and hasClickAction()).assertIsNotEnabledCompat()
    save()
    compose.waitForIdle()
    assertTrue(runBlocking { db.ticketDao().findAllTickets() }.isEmpty())
  }

  private fun androidx.compose.ui.test.SemanticsNodeInteraction.assertIsNotEnabledCompat() =
    assertTrue(SemanticsProperties.Disabled in fetchSemanticsNode().config)

  @Test
  fun withAutoSnapshotTheTicketIsKeptAsASnapshotUnderItsId() {
    // Set before start, so the page reads them when it opens.
    settings(PreferencesKeys.AutoGenSnapshot to "true", PreferencesKeys.QrcodePrefix to "A1")
    start()
    tapGood("徽章", 2)
    save()
    waitForText("保存成功, 单号:")
    // The snapshot's id is the prefix A1, a dash, and the ticket id 1.
    waitUntil("the snapshot A1-1") { runBlocking { db.snapshotDao().findSnapshotsByIds(listOf("A1-1")) }.isNotEmpty() }
    val snapshot = runBlocking { db.snapshotDao().getSnapshotList() }.single()
    assertEquals("new", snapshot.snapshot.state)
    assertEquals(listOf(Triple("徽章", 2, "BADGE-001")), snapshot.list.map { Triple(it.name, it.number, it.uuid) })
  }

  @Test
  fun resetEmptiesTheOrderAfterItsConfirm() {
    start("normal")
    tapGood("徽章", 2)
    click("重置")
    waitForText("确认要清空当前单据吗?")
    click("确认")
    waitUntil("an empty order") { compose.onAllNodes(hasClickAction() and hasText("徽章")).fetchSemanticsNodes().size == 1 }
    // All 8 are free again once the order is emptied.
    cardShows("徽章", "徽章", "10", "8")
  }


  @Test
  fun theLayoutSwitchIsKeptForTheNextStart() {
    start()
    val cart = hasContentDescription("购物车")
    waitUntil("the side layout's cart") { shows(cart) }
    val scan = compose.onNode(hasContentDescription("摄像头扫码") and hasClickAction()).fetchSemanticsNode().boundsInRoot
    // The layout switch is tapped by position on the root, half the scan button's width to the
    // left of it.
    compose.onAllNodes(isRoot())[0].performTouchInput { click(Offset(scan.left - scan.width / 2, scan.center.y)) }
    waitUntil("the normal layout kept") {
      runBlocking { PreferencesManager(app).getString(PreferencesKeys.SwitchLayout.value) } == "normal" && !shows(cart)
    }
    // With the process state dropped, the next launch reads the layout from the stored setting.
    close(); forgetProcessState()
    settle { launch() }
    waitForText("标签多选")
    assertFalse("the normal layout again", shows(cart))
  }
}
