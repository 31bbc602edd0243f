/*
 * Robolectric UI tests for the statistics list, its filter drawer, the per-good tab, the CSV
 * export and the ticket detail page. Each test seeds a fresh database through seedAndOpen,
 * launches the app and switches to the statistics tab. It then drives Compose nodes found by text,
 * or by on-screen position where icon buttons carry no labels. Results are polled on screen with
 * until, see or waitUntil, and checked directly through the DAOs or the activity's GoodsModel. The
 * position helpers (topBarButtons, rowButtons, fieldIcons) count buttons left to right, so the
 * index each test uses depends on the current layout of that page.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.example.comiexhibitionhelper.AppTest
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.room.Discount
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.service.AppDatabase
import java.io.ByteArrayOutputStream
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Statistics tab and the ticket detail page, on a local database holding three tickets. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatisticsPageTest : AppTest() {
  /**
   * Set by seedAndOpen; every test calls it (directly or through openFilters) before touching the
   * database.
   */
  private lateinit var db: AppDatabase
  /**
   * Row ids of the three seeded goods, narrowed from the Long that createGood returns. They stay 0
   * until seedAndOpen has run.
   */
  private var pen = 0
  private var ink = 0
  private var kit = 0

  /**
   * pen 2.0, ink 7.0 and the set kit (pen + ink) 1.0, ten each; tickets 1 (pen x4, kit x1: 9.0), 2 (ink x1: 7.0),
   * 3 (pen x1, ink x2: 16.0, a gift pen, remark "call back").
   */
  private fun seedAndOpen() {
    // Each test gets its own database, so the ids below start from the same values in every test.
    db = localSettings("stats.db")
    runBlocking {
      pen = db.goodDao().createGood(Good(groupId = 1, name = "pen", price = 2.0, stock = 10)).toInt()
      ink = db.goodDao().createGood(Good(groupId = 1, name = "ink", price = 7.0, stock = 10)).toInt()
      // The set's setIds field holds its members' ids, comma-joined, so kit must be created after
      // pen and ink.
      kit = db.goodDao().createGood(Good(groupId = 1, name = "kit", price = 1.0, stock = 10, setIds = "$pen,$ink")).toInt()
      // Ticket 1's 9.0 is 4 pens at 2.0 plus one kit at 1.0. Ticket 3's 16.0 is 2.0 plus 2 × 7.0.
      // The days of createTime follow insertion order, so each ticket's day of May equals its id.
      db.ticketDao().insert(Ticket(total = 9.0, createTime = "2024-05-01T02:00:00Z"),
        listOf(TicketGood(number = 4, goodId = pen), TicketGood(number = 1, goodId = kit)))
      db.ticketDao().insert(Ticket(total = 7.0, createTime = "2024-05-02T02:00:00Z"), listOf(TicketGood(number = 1, goodId = ink)))
      val t3 = db.ticketDao().insert(Ticket(total = 16.0, createTime = "2024-05-03T02:00:00Z", remark = "call back"),
        listOf(TicketGood(number = 1, goodId = pen), TicketGood(number = 2, goodId = ink))).toInt()
      // The gift pen is stored as a DiscountTicketGood line apart from the ticket's TicketGood
      // lines. The count filter and the per-good tab therefore report it separately from the sold
      // quantities.
      val gift = db.discountDao().create(Discount(name = "gift", type = 1, groupId = 1, conditionPrice = 15.0, goodId = pen, goodNum = 1))
      db.discountTicketGoodDao().create(DiscountTicketGood(ticketId = t3, number = 1, goodId = pen, discountId = gift.toInt()))
    }
    // The start page's animations keep an auto-advancing clock from getting idle, so the clock is
    // stepped by hand until the statistics page is shown; then it runs by itself.
    compose.mainClock.autoAdvance = false
    launch()
    see("标签多选")
    tab("对账")
    // The start page's label must be gone before the clock is handed back. Otherwise later lookups
    // could still match nodes of the start page.
    until("the statistics page alone") { !shows(hasText("标签多选")) }
    // Ticket 3's date on screen shows that the list has loaded before any test reads it.
    see("2024-05-03", substring = true)
    compose.mainClock.autoAdvance = true
  }

  /**
   * Polls condition with one frame() between tries and fails through check once timeoutMillis of
   * wall-clock time has passed. After success it runs frames(), so whatever the condition saw has
   * settled before the caller goes on.
   */
  private fun until(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
      frame()
    }
    frames()
  }

  private fun see(text: String, substring: Boolean = false) = until("\"$text\" on screen") { shows(hasText(text, substring = substring)) }
  private fun press(text: String) { click(text); frames() }
  /**
   * Targets the editable field labelled 数量; performTextReplacement replaces the whole text, not
   * just appends to it.
   */
  private fun setNumber(value: String) = compose.onNode(hasSetTextAction() and hasText("数量")).performTextReplacement(value)
  private fun sortBy(key: String) {
    // Excluding nodes with a set-text action keeps the sort key option from matching a filter
    // field that carries the same label.
    compose.onNode(hasClickAction() and hasText(key) and !hasSetTextAction()).performClick()
    frames()
  }
  private fun type(label: String, text: String) { typeInto(label, text); frames() }

  /**
   * boundsInRoot is in pixels, so dp thresholds such as 64 and 160 are multiplied by this.
   */
  private val density get() = app.resources.displayMetrics.density

  /**
   * Merged tree, so each row or button appears as a single clickable node.
   */
  private fun clickables(): List<SemanticsNode> = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()

  /** The top bar's icon buttons, left to right (they have no labels). */
  private fun topBarButtons() = clickables().filter { it.boundsInRoot.bottom <= 64 * density && it.boundsInRoot.width > 0 }.sortedBy { it.boundsInRoot.left }

  /** A ticket row (its day of May) and the buttons in it, left to right: QR fingerprint, detail, delete. */
  private fun row(day: Int) = compose.onNode(hasClickAction() and hasText("2024-05-0$day", substring = true))
  private fun rowButtons(day: Int): List<SemanticsNode> {
    // The row's own node is excluded by comparing bounds. Children count only when their center
    // lies inside the row, so a node that sits partly past the row is left out.
    val box = row(day).fetchSemanticsNode().boundsInRoot
    return clickables().filter { it.boundsInRoot != box && box.contains(it.boundsInRoot.center) }.sortedBy { it.boundsInRoot.left }
  }

  /** Opens a dialog that holds a text field: nothing may wait for idle before it is widened. */
  private fun openDialog(node: SemanticsNode) { compose.onNode(androidx.compose.ui.test.SemanticsMatcher("node ${node.id}") { it.id == node.id }).performClick(); widenDialogs() }
  /**
   * A SemanticsNode cannot be passed to onNode directly, so a matcher on its id finds the same
   * node again before clicking.
   */
  private fun tap(node: SemanticsNode) { compose.onNode(androidx.compose.ui.test.SemanticsMatcher("node ${node.id}") { it.id == node.id }).performClick(); frames() }

  /** The tickets on screen, top to bottom, by their day of May (= their id). */
  private fun shownTickets(): List<Int> = (1..3).filter { shows(hasText("2024-05-0$it", substring = true)) }
    .sortedBy { compose.onNode(hasText("2024-05-0$it", substring = true), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top }

  /**
   * Every Compose window has its own root, so a second root means an extra window such as a dialog
   * is open.
   */
  private fun dialog() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().size > 1

  private fun goodsModel(): GoodsModel {
    var model: GoodsModel? = null
    // onActivity runs its block on the main thread before returning, so model is set when it is
    // read.
    scenario!!.onActivity { model = ViewModelProvider(it)[GoodsModel::class.java] }
    return model!!
  }

  /**
   * Gives null once the ticket is deleted.
   */
  private fun ticket(id: Int) = runBlocking { db.ticketGoodDao().findTicketById(id) }
  /**
   * A set of (name, number) pairs ignores order. Two lines of the same good with different numbers
   * stay distinct, as in the add-good test.
   */
  private fun lines(id: Int) = runBlocking { db.ticketGoodDao().findByTicketId(id) }.map { it.good.name to it.ticketGood.number }.toSet()

  @Test
  fun ticketListSortsByIdAmountAndCountRisingAndFalling() {
    seedAndOpen()
    // Default order is by id rising.
    assertEquals(listOf(1, 2, 3), shownTickets())
    // Index 0 of the top bar is the direction toggle and index 1 opens the sort keys.
    tap(topBarButtons()[0]) // direction: falling
    until("falling by id") { shownTickets() == listOf(3, 2, 1) }
    tap(topBarButtons()[1]); sortBy("金额")
    // By amount falling: 16.0 (ticket 3), 9.0 (1), 7.0 (2).
    until("falling by amount") { shownTickets() == listOf(3, 1, 2) }
    tap(topBarButtons()[0]) // rising
    until("rising by amount") { shownTickets() == listOf(2, 1, 3) }
    tap(topBarButtons()[1]); sortBy("件数")
    // Counts are 5 for ticket 1 (4 pens and 1 kit), 1 for ticket 2 and 3 for ticket 3, so rising
    // gives 2, 3, 1.
    until("rising by count") { shownTickets() == listOf(2, 3, 1) }
  }

  /** The seeded tickets' page with its filter drawer open. */
  private fun openFilters() {
    seedAndOpen()
    // The filter button is the rightmost of the top bar.
    tap(topBarButtons().last())
    see("筛选条件")
  }

  @Test
  fun filterDrawerNarrowsTheListAndResetBringsAllBack() {
    openFilters()
    type("金额", "9")
    // Only ticket 1 totals 9.0.
    until("only the 9.0 ticket") { shownTickets() == listOf(1) }
    press("重置")
    until("all tickets") { shownTickets() == listOf(1, 2, 3) }
    type("件数", "3")
    // Ticket 3 holds 1 pen and 2 ink. Its gift pen would make 4, so the match shows that gifts are
    // left out of the count.
    until("the ticket of 3 pieces (its gift not counted)") { shownTickets() == listOf(3) }
  }

  /** A filter field by its label, and the clickable icons inside it, left to right. */
  private fun field(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))
  /**
   * The same geometric search as rowButtons, limited to one filter field.
   */
  private fun fieldIcons(label: String): List<SemanticsNode> {
    val box = field(label).fetchSemanticsNode().boundsInRoot
    return clickables().filter { it.boundsInRoot != box && box.contains(it.boundsInRoot.center) }.sortedBy { it.boundsInRoot.left }
  }
  /**
   * Reads the field's current EditableText, which can differ from its label.
   */
  private fun fieldText(label: String) = field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

  @Test
  fun theAmountFieldKeepsTheTypedTextAndBackspaceEmptiesIt() {
    openFilters()
    type("金额", "9")
    until("only the 9.0 ticket") { shownTickets() == listOf(1) }
    assertEquals("9", fieldText("金额"))
    // Wraps a platform DEL key-down in a Compose KeyEvent. With one character typed, a single
    // press leaves the field empty.
    field("金额").performKeyPress(androidx.compose.ui.input.key.KeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))) // "9" to ""
    until("all tickets") { shownTickets() == listOf(1, 2, 3) }
  }

  @Test
  fun theClearIconOfTheIdAmountAndCountFieldsDropsTheirFilter() {
    openFilters()
    // Each entry names a field, the value to type and the only ticket expected to remain: id 2,
    // amount 9.0 (ticket 1), or 3 pieces (ticket 3).
    for ((label, text, left) in listOf(Triple("单号(ID)", "2", listOf(2)), Triple("金额", "9", listOf(1)), Triple("件数", "3", listOf(3)))) {
      type(label, text)
      until("only $left by $label") { shownTickets() == left }
      // The clear icon is the rightmost icon inside the field.
      tap(fieldIcons(label).last())
      // Both the list and the field text are checked, so clearing must drop the filter and empty
      // the field.
      until("all tickets after clearing $label") { shownTickets() == listOf(1, 2, 3) && fieldText(label).isEmpty() }
    }
  }

  @Test
  fun aDayPickedWestOfUtcIsThatDay() {
    openFilters()
    val zone = TimeZone.getDefault()
    // New York is behind UTC. A day kept as UTC midnight would read as the 14th there if converted
    // in the local zone.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
    try {
      // The leftmost icon of the start-date field opens the date picker.
      tap(fieldIcons("开始日期").first())
      see("选中")
      tap(compose.onAllNodes(hasClickAction() and hasText("15", substring = true)).fetchSemanticsNodes().first()) // a day's label reads like "Tuesday, December 15, 2026"
      press("选中")
      until("a start date") { fieldText("开始日期").isNotEmpty() }
      assertEquals("15", fieldText("开始日期").takeLast(2))
    } finally {
      TimeZone.setDefault(zone)
    }
  }

  @Test
  fun tapShowsTheTicketsRemark() {
    seedAndOpen()
    // A plain tap on a row, unlike a long press, is expected to bring up the remark.
    row(3).performClick(); frames()
    see("call back")
  }

  @Test
  fun fingerprintShowsTheTicketsQrCode() {
    seedAndOpen()
    // Index 0 of the row's buttons is the QR fingerprint.
    tap(rowButtons(2)[0])
    see("单据ID: 2")
  }

  @Test
  fun deleteAfterConfirmRemovesTheTicketItsLinesAndTheirSales() {
    seedAndOpen()
    val goods = goodsModel()
    // The model loads the goods asynchronously, so the test waits for all three before reading
    // them.
    until("goods loaded") { goods.goodList.value.size == 3 }
    // Ticket 1's single kit contains a pen, and the test expects 1 here. It expects 0 once that
    // ticket is gone.
    assertEquals(1, goods.getSetCost(pen))
    tap(rowButtons(1).last())
    see("单据内商品记录会一同被删除")
    press("确认")
    until("ticket 1 gone from the list") { shownTickets() == listOf(2, 3) }
    assertNull(ticket(1))
    assertTrue(lines(1).isEmpty())
    // Only ticket 3's line of 1 pen remains among pen's sold lines.
    assertEquals(listOf(1), goods.goodMap.value[pen]!!.ticketGoods!!.map { it.number })
    assertEquals(0, goods.getSetCost(pen))
  }

  @Test
  fun perGoodTabCountsSoldAndGiftQuantitiesOverTheFilteredTickets() {
    seedAndOpen()
    press("统计数据")
    see("满赠数量")
    // Collects the texts shown within 160 dp below a good's name, in reading order. The sort key
    // top × 10000 + left puts rows first and assumes no left edge reaches 10000 px.
    fun card(name: String): List<String> {
      val top = compose.onNode(hasText(name), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top
      return compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher("text") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .filter { it.boundsInRoot.top in top..(top + 160 * density) }
        .sortedBy { it.boundsInRoot.top * 10000 + it.boundsInRoot.left }
        .flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.map { t -> t.text } }
    }
    // Pen sells 4 in ticket 1 and 1 in ticket 3, so 5, plus the one gift pen.
    until("pen: 5 sold, 1 gift") { card("pen").containsAll(listOf("5", "1")) }
    screenshot("stats-per-good")
    tap(topBarButtons().last())
    type("金额", "16")
    // With only ticket 3 left, pen shows 1 sold and 1 gift. The absence of "5" shows the filter
    // reached this tab.
    until("pen over ticket 3 only: 1 sold, 1 gift") { !card("pen").contains("5") && card("pen").contains("1") }
  }

  @Test
  fun exportWritesTheTicketsCsvWithItsTotalRow() {
    seedAndOpen()
    press("统计数据")
    see("满赠数量")
    // On this tab the top bar must hold just export and filter, so index 0 below is export.
    until("only export and filter in the top bar") { topBarButtons().size == 2 }
    val out = ByteArrayOutputStream()
    val uri = Uri.parse("content://docs/tickets.csv")
    // Whatever the app writes to this uri lands in out.
    shadowOf(app.contentResolver).registerOutputStream(uri, out)
    tap(topBarButtons()[0])
    scenario!!.onActivity {
      val started = shadowOf(it).nextStartedActivityForResult
      assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
      assertEquals("tickets", started.intent.getStringExtra(Intent.EXTRA_TITLE))
      // Stands in for the document picker by answering the CREATE_DOCUMENT request with the
      // registered uri.
      shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
    until("the csv written") { out.size() > 0 }
    // Splitting on commas relies on no seeded value holding a comma.
    val rows = out.toString(Charsets.UTF_8).trim().lines().map { it.split(",") }
    assertEquals(listOf("单号", "客单价", "满减金额", "创建时间", "备注", "pen (2.0)", "ink (7.0)", "kit (1.0)",
      "pen [满赠]", "ink [满赠]", "kit [满赠]"), rows[0])
    assertEquals(listOf("1", "2", "3"), rows.subList(1, 4).map { it[0] })
    // 32.0 is 9.0 + 7.0 + 16.0. The sold columns are pen 4 + 1, ink 1 + 2 and kit 1; the gift
    // columns give pen the one gift.
    assertEquals(listOf("总计", "32.0", "0.0", "", "", "5", "3", "1", "1", "0", "0"), rows[4])
  }

  private fun openDetail(day: Int) {
    // Index 1 of the row's buttons opens the detail page.
    tap(rowButtons(day)[1])
    see("账单明细")
    until("the detail page alone") { !shows(hasText("单据列表")) }
    // "x 2" is ticket 3's ink line, so it shows that the lines have loaded. Only ticket 3 has a
    // line of 2.
    see("x 2")
  }

  @Test
  fun detailPageMakesASnapshotAndShowsTheQrCode() {
    seedAndOpen()
    openDetail(3)
    // On the detail page index 2 of the top bar makes the snapshot and index 3 shows the QR code.
    tap(topBarButtons()[2])
    // The snapshot is written asynchronously, so the test polls the DAO instead of reading it
    // once.
    until("the snapshot stored") { runBlocking { db.snapshotDao().getSnapshotList() }.isNotEmpty() }
    val snapshot = runBlocking { db.snapshotDao().getSnapshotList() }.single()
    assertEquals("3", snapshot.snapshot.id)
    assertEquals(setOf("pen" to 1, "ink" to 2), snapshot.list.map { it.name to it.number }.toSet())
    tap(topBarButtons()[3])
    see("单据ID: 3")
  }

  @Test
  fun longPressEditsTheRemarkAndItIsStored() {
    seedAndOpen()
    // A long press opens the remark dialog, which holds a text field, so it is widened before
    // anything waits for idle.
    row(2).performTouchInput { longClick() }; widenDialogs()
    compose.onNode(hasSetTextAction() and hasText("Remark")).performTextReplacement("paid later")
    click("确定")
    // Checks the stored value, that only one window is left and the confirmation text together.
    waitUntil("the remark stored, the dialog closed") { ticket(2)?.remark == "paid later" && !dialog() && shows(hasText("备注已更新")) }
    row(2).performClick()
    waitForText("paid later")
  }

  /**
   * The merged node of a line carries both the good's name and its "x n" text.
   */
  private fun line(name: String, number: Int) = compose.onNode(hasClickAction() and hasText(name) and hasText("x $number"))

  @Test
  fun detailPageChangesAndDeletesLinesAndTheTotalFollows() {
    seedAndOpen()
    openDetail(3)
    line("ink", 2).performClick(); widenDialogs()
    setNumber("3")
    click("确认")
    // Ink goes from 2 to 3, which adds 7.0: 16.0 becomes 23.0.
    waitUntil("ink x3 stored, total 23") { lines(3) == setOf("pen" to 1, "ink" to 3) && ticket(3)!!.total == 23.0 && shows(hasText("金额: ¥23")) }
    line("pen", 1).performClick(); widenDialogs()
    click("删除")
    // Dropping the pen line removes 2.0: 23.0 becomes 21.0.
    waitUntil("pen's line gone, total 21") { lines(3) == setOf("ink" to 3) && ticket(3)!!.total == 21.0 && shows(hasText("金额: ¥21")) }
  }

  @Test
  fun detailPageAddsAGoodWithinItsStockAndTheTotalFollows() {
    seedAndOpen()
    openDetail(3)
    // The rightmost top-bar button opens the add-good dialog.
    openDialog(topBarButtons().last())
    click("ink ¥7")
    setNumber("7")
    val confirm = hasClickAction() and hasText("确认")
    // The expected 6 equals ink's 10 less 1 in ticket 2, 2 in ticket 3 and 1 inside ticket 1's
    // kit, so 7 must leave confirm disabled.
    waitUntil("7 ink refused: 6 free") { shows(hasText("库存: 6")) && !isEnabled().matches(compose.onNode(confirm).fetchSemanticsNode()) }
    click("pen ¥2")
    setNumber("2")
    waitUntil("2 pens allowed") { isEnabled().matches(compose.onNode(confirm).fetchSemanticsNode()) }
    click("确认")
    // The added pens form a new line beside the existing pen x1. The total becomes 16.0 + 2 × 2.0
    // = 20.0.
    waitUntil("pen x2 added, total 20") { lines(3) == setOf("pen" to 1, "ink" to 2, "pen" to 2) && ticket(3)!!.total == 20.0 && shows(hasText("金额: ¥20")) }
  }
}
