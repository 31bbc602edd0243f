/*
 * Runs the whole app under Robolectric with Compose in remote mode against the API server from
 * AppTest, and checks what each page does to the server's data. A test seeds the server through
 * call with its own OkHttp client, writes the remote settings, launches the app and drives the UI
 * through semantics matchers. It then polls the server's JSON with waitUntil until the UI's writes
 * have landed. Finders such as buttonsOf and topBarButtons pick buttons by position, so their
 * indexes follow the layout order. The setup test also reads Net's log and the latest toast.
 */
package com.example.comiexhibitionhelper.remote

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.drake.net.exception.NetException
import com.example.comiexhibitionhelper.AppTest
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.ui.components.loading
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.GraphicsMode

/** Remote mode: the app against the replacement API server (token "secret"). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteModeTest : AppTest() {
  /**
   * Shown while no group is set; the setup test waits for it at the start and again after a
   * refused attempt.
   */
  private val welcome = "还没有设置社团，请先设置一个社团名"
  /**
   * A client of its own, apart from the app's Net setup, so server calls go out as another
   * device's would.
   */
  private val http = OkHttpClient()

  /** The global loading count is process state too: a new process starts with none. */
  @Before
  fun noLoading() = loading.clear()

  /**
   * Reads the stored value afresh on each call, so it can be polled while the app writes.
   */
  private fun setting(key: PreferencesKeys) = runBlocking { PreferencesManager(app).getString(key.value) }

  /** A call to the server as another device would make it. */
  private fun call(method: String, path: String, json: String? = null): String {
    // A GET passes no JSON, so the body is null as OkHttp requires for GET; a POST carries its
    // JSON.
    val body = json?.toRequestBody("application/json".toMediaType())
    val request = Request.Builder().url(server.url + path).header("Authorization", "secret").method(method, body).build()
    // use closes the response once its body is read; a missing body throws.
    return http.newCall(request).execute().use { it.body!!.string() }
  }

  private fun replaceIn(label: String, text: String) =
    compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

  /** What a finished remote setup leaves: the settings, and the group on the server. Then the app starts. */
  private fun start(seed: () -> Unit = {}) {
    settings(
      PreferencesKeys.DatabaseType to "remote",
      PreferencesKeys.RemoteDatabaseAddress to server.url,
      PreferencesKeys.RemoteToken to "secret",
      PreferencesKeys.GroupName to "stall",
    )
    // The group is made on the server before launch so the app finds the group named in the
    // settings when it starts.
    call("POST", "group", "{\"name\":\"stall\"}")
    // Seeding runs before launch, so each page's first load already sees the data.
    seed()
    launch()
    // This text marks the first page as shown after start-up.
    waitForText("标签多选")
  }

  /**
   * Returns the server's reply, the created good as JSON, so callers can read its id.
   */
  private fun good(name: String, price: Double) =
    call("POST", "goods", "{\"name\":\"$name\",\"price\":$price,\"remark\":null,\"tags\":[],\"stock\":10}")

  private val JsonObject.name get() = getValue("name").jsonPrimitive.content
  /**
   * Clickable nodes inside a clickable node that has the text, such as the buttons on a card, in
   * tree order.
   */
  private fun buttonsOf(text: String) = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasClickAction() and hasText(text)))

  /**
   * A getter: every read fetches the list from the server again, which lets waitUntil poll it.
   */
  private val tickets get() = Json.parseToJsonElement(call("GET", "tickets")).jsonArray.map { it.jsonObject }
  /**
   * Maps good name to line count; number is read through its JSON text, so it must be a whole
   * number.
   */
  private fun linesOf(ticket: JsonObject) = ticket.getValue("ticketGoods").jsonArray.map { it.jsonObject }
    .associate { it.getValue("good").jsonObject.name to it.getValue("number").toString().toInt() }

  @Test
  fun ticketsAreSavedListedEditedAndDeleted() {
    start { good("徽章", 10.0); good("画集", 30.0) }
    waitForText("画集")
    // The first match is taken since a name can appear on several nodes; 徽章 twice and 画集 once make
    // lines of 2 and 1.
    for (name in listOf("徽章", "徽章", "画集")) compose.onAllNodes(hasClickAction() and hasText(name))[0].performClick()
    compose.onNode(hasText("保存") and hasClickAction()).performClick()
    waitForText("保存成功, 单号:", substring = true)
    assertEquals(mapOf("徽章" to 2, "画集" to 1), linesOf(tickets.single()))

    tab("对账")
    waitForText("单据ID:")
    // The second-to-last button of the ticket card opens its detail page; the last one deletes the
    // ticket, used at the end.
    buttonsOf("单据ID:").let { it[it.fetchSemanticsNodes().size - 2] }.performClick()
    waitForText("x 2")
    // Tapping the 徽章 x 2 line lets its quantity be set to 3.
    click("x 2"); widenDialogs()
    replaceIn("数量", "3")
    click("确认")
    waitForText("x 3")
    assertEquals(mapOf("徽章" to 3, "画集" to 1), linesOf(tickets.single()))
    // The 画集 line is opened and deleted, leaving 3 x 10 = 30 as the total.
    click("x 1")
    click("删除")
    waitUntil("画集 off the ticket") { !shows(hasText("x 1")) }
    assertEquals(mapOf("徽章" to 3), linesOf(tickets.single()))
    assertEquals("30.0", tickets.single()["total"].toString())
    // The top bar's rightmost button adds a line; it has no label, so the node is matched by its
    // semantics id.
    topBarButtons().last().let { button -> compose.onNode(SemanticsMatcher("add") { it.id == button.id }).performClick() }
    widenDialogs()
    click("画集 ¥30")
    // Two 画集 at 30 added to the 30 already there give 90.
    replaceIn("数量", "2")
    click("确认")
    waitForText("x 2")
    assertEquals(mapOf("徽章" to 3, "画集" to 2), linesOf(tickets.single()))
    assertEquals("90.0", tickets.single()["total"].toString())

    back()
    waitForText("单据ID:")
    // The card's last button deletes the ticket after confirmation.
    buttonsOf("单据ID:").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    click("确认")
    waitUntil("the ticket deleted") { tickets.isEmpty() }
    waitUntil("the ticket leaves the list") { !shows(hasText("单据ID:")) }
  }

  /** What the good's card on the Tickets page shows: name, price and the stock left. */
  private fun cardTexts(name: String) = compose.onAllNodes(hasClickAction() and hasText(name)).fetchSemanticsNodes()
    .firstOrNull()?.config?.getOrElse(SemanticsProperties.Text) { emptyList() }?.map { it.text }

  @Test
  fun aSetSoldOnTheServerCountsAgainstItsPartAndTakesItsStock() {
    start {
      // The created badge's id as a JSON element, spliced into the set's setIds.
      val badge = Json.parseToJsonElement(good("徽章", 10.0)).jsonObject.getValue("id")
      val set = Json.parseToJsonElement(call("POST", "goods",
        "{\"name\":\"套装\",\"price\":15.0,\"remark\":null,\"tags\":[],\"stock\":0,\"setIds\":\"$badge\"}")).jsonObject.getValue("id")
      // A ticket selling the set twice, made on the server before the app starts.
      call("POST", "tickets", "{\"ticketGoods\":[{\"goodId\":$set,\"number\":2,\"price\":15.0}]}")
    }
    // Two sets sold take two of 徽章's 10; the set can be had as often as 徽章 can.
    waitUntil("the stock of both") { cardTexts("徽章") == listOf("徽章", "10", "8") && cardTexts("套装") == listOf("套装", "15", "8") }
  }

  /** The detail page's top bar buttons, left to right (they have no labels). */
  private fun topBarButtons() = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
    .filter { it.boundsInRoot.bottom <= 64 * app.resources.displayMetrics.density && it.boundsInRoot.width > 0 }
    .sortedBy { it.boundsInRoot.left }

  /**
   * Fetches a list endpoint anew on every call and parses each element as a JSON object.
   */
  private fun list(path: String) = Json.parseToJsonElement(call("GET", path)).jsonArray.map { it.jsonObject }
  /**
   * Read as Double so that 30 and 30.0 compare equal.
   */
  private fun JsonObject.number(name: String) = getValue(name).jsonPrimitive.content.toDouble()
  /**
   * Keeps a matcher to nodes within a dialog, since the page behind may hold matching nodes too.
   */
  private fun inDialog(matcher: SemanticsMatcher) = compose.onNode(matcher and hasAnyAncestor(isDialog()))

  private fun openGoods() {
    tab("商品")
    // The add button's description marks the goods page as shown.
    waitUntil("the goods page") { shows(hasContentDescription("新增")) }
  }

  @Test
  fun goodsAndTagsAreListedAddedEditedAndDeleted() {
    // Seeds a good and the tag 限定 on the server.
    start { good("徽章", 10.0); call("POST", "tag", "{\"name\":\"限定\"}") }
    openGoods()
    waitForText("徽章")
    compose.onNode(hasContentDescription("新增")).performClick(); widenDialogs()
    typeInto("商品名称", "画集")
    typeInto("价格", "30")
    typeInto("库存", "5")
    // The form and the tag picker are two dialogs, one shown at a time.
    inDialog(isSelectable()).performClick(); widenDialogs()
    waitForText("限定")
    inDialog(isToggleable()).performClick()
    // The clickable node inside the 限定 chip deletes the tag on the server.
    compose.onNode(hasClickAction() and hasAnyAncestor(hasText("限定"))).performClick()
    waitUntil("the tag deleted") { list("tag").isEmpty() && !shows(hasText("限定")) }
    inDialog(isToggleable()).performClick()
    typeInto("标签名称", "周边")
    // The button beside the name field creates the tag.
    compose.onNode(hasClickAction() and hasAnyAncestor(hasSetTextAction() and hasText("标签名称"))).performClick()
    // The typed name stays in the field until the tag is made: wait for its chip.
    waitUntil("the new tag's chip") { compose.onAllNodes(isSelectable() and hasText("周边")).fetchSemanticsNodes().isNotEmpty() }
    compose.onNode(isSelectable() and hasText("周边")).performClick()
    // The first 确定 closes the picker, the second saves the good.
    click("确定"); widenDialogs()
    click("确定")
    // Done once the server lists the good, no text field is left and the page shows its name.
    waitUntil("the good added and listed") { list("goods").any { it.name == "画集" } && !shows(hasSetTextAction()) && shows(hasText("画集")) }
    val added = list("goods").single { it.name == "画集" }
    // Price 30 and stock 5 as typed, read back as numbers.
    assertEquals(listOf(30.0, 5.0), listOf(added.number("price"), added.number("stock")))
    assertEquals(listOf("周边"), added.getValue("tags").jsonArray.map { it.jsonObject.name })

    click("画集"); widenDialogs()
    replaceIn("价格", "32")
    click("确定")
    waitUntil("the price changed") { list("goods").single { it.name == "画集" }.number("price") == 32.0 && !shows(hasSetTextAction()) }
    // Editing only the price keeps the good's tags.
    assertEquals(listOf("周边"), list("goods").single { it.name == "画集" }.getValue("tags").jsonArray.map { it.jsonObject.name })

    // The second button on the good's card deletes it after confirmation.
    buttonsOf("徽章")[1].performClick()
    click("确定")
    waitUntil("the good deleted") { list("goods").map { it.name } == listOf("画集") }
    waitUntil("the good off the list") { !shows(hasText("徽章")) }
  }

  @Test
  fun discountsAreListedAddedEditedAndDeleted() {
    start {
      good("徽章", 10.0)
      // A type 2 discount: from a total of 100, 10 off.
      call("POST", "discounts", "{\"name\":\"满100减10\",\"type\":2,\"conditionPrice\":100.0,\"goodId\":null," +
        "\"goodNum\":null,\"reductionPrice\":10.0,\"isActive\":true,\"remark\":null}")
    }
    openGoods()
    click("优惠编辑")
    waitForText("满100减10")
    compose.onNode(hasContentDescription("新增折扣")).performClick(); widenDialogs()
    typeInto("活动名称", "满30赠徽章")
    typeInto("满减金额 (元)", "30")
    // With a gift good chosen, the discount is stored as type 1 with condition 30 and goodNum 1,
    // as checked below.
    compose.onNode(hasText("选择赠送商品")).performClick()
    click("徽章 - ¥10.0")
    click("保存")
    waitUntil("the discount added and listed") { list("discounts").size == 2 && !shows(hasSetTextAction()) && shows(hasText("满30赠徽章")) }
    val gift = list("discounts").single { it.name == "满30赠徽章" }
    assertEquals(listOf(1.0, 30.0, 1.0), listOf(gift.number("type"), gift.number("conditionPrice"), gift.number("goodNum")))
    // goodId is the id of the only good, the seeded 徽章.
    assertEquals(list("goods").single().getValue("id"), gift.getValue("goodId"))

    // The first button on a discount's card edits it; the second, used below, deletes it.
    buttonsOf("满100减10")[0].performClick(); widenDialogs()
    replaceIn("减免金额", "15")
    click("保存")
    waitUntil("the reduction changed") {
      list("discounts").single { it.name == "满100减10" }.number("reductionPrice") == 15.0 && !shows(hasSetTextAction())
    }
    // An edit changes the discount in place rather than adding one.
    assertEquals(2, list("discounts").size)

    buttonsOf("满30赠徽章")[1].performClick()
    click("确认")
    waitUntil("the discount deleted") { list("discounts").map { it.name } == listOf("满100减10") }
    waitUntil("the discount off the list") { !shows(hasText("满30赠徽章")) }
  }

  @Test
  fun renameTheGroupFromSettings() {
    start()
    tab("设置")
    click("社团名 - ")
    click("编辑")
    replaceIn("社团名", "club")
    click("保存")
    waitForText("club")
    waitUntil("the name kept") { setting(PreferencesKeys.GroupName) == "club" }
    // The server's group under the new name keeps GlobalStore's id, so the rename edits that group
    // rather than making another.
    assertEquals("{\"id\":${GlobalStore.groupId.value},\"name\":\"club\"}", call("GET", "group/by-name?name=club"))
  }

  @Test
  fun firstRemoteSetupCreatesTheGroupAndALaterStartFindsIt() {
    // No settings are written first, so the app opens on the setup screen.
    launch()
    waitForText(welcome)
    // The second setup option; the settings stored below read remote.
    compose.onAllNodes(isSelectable())[1].performClick()
    // These two fields take the server address and the token.
    replaceIn("Aliyun-smUserName", server.url)
    typeInto("Aliyun-smPassword", "wrong")
    typeInto("社团名", "stall")
    click("下一步")
    // The refusal goes to Net's error handler, which logs it and shows the server's message in a toast, and the
    // form stays. View models of earlier tests still watch the address and may log refusals of their own: wait for
    // the group lookup's.
    waitUntil("the refusal reported") {
      // Net's log entries carry a NetException whose request shows which call was refused.
      ShadowLog.getLogsForTag("Net").any { "401" in it.msg && "group/by-name" in (it.throwable as NetException).request.url.toString() }
    }
    waitUntil("the refusal shown") { ShadowToast.getTextOfLatestToast() == "401 Wrong or missing token" }
    waitForText(welcome)
    // groupId stays at -1 after the refusal.
    assertEquals("a wrong token is refused", -1, GlobalStore.groupId.value)
    // The server answers null for a name it has no group for: no group was made.
    assertEquals("null", call("GET", "group/by-name?name=stall"))

    replaceIn("Aliyun-smPassword", "secret")
    click("下一步")
    waitForText("标签多选")
    // The group id is set once the group exists on the server.
    waitUntil("the group kept") { GlobalStore.groupId.value != -1 }
    val group = call("GET", "group/by-name?name=stall")
    assertEquals("{\"id\":${GlobalStore.groupId.value},\"name\":\"stall\"}", group)
    assertEquals("remote", setting(PreferencesKeys.DatabaseType))
    assertEquals(server.url, setting(PreferencesKeys.RemoteDatabaseAddress))
    assertEquals("secret", setting(PreferencesKeys.RemoteToken))
    assertEquals("stall", setting(PreferencesKeys.GroupName))

    // After a restart the app finds the same group by name instead of making a new one: the id
    // matches.
    restart()
    waitForText("标签多选")
    assertEquals(group, "{\"id\":${GlobalStore.groupId.value},\"name\":\"stall\"}")
  }
}
