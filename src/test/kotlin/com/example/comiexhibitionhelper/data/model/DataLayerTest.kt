/*
 * Drives the goods, tickets and discount view models against a real Room file opened through
 * connectLocalDatabase, and checks checkRequiredSettings, all under Robolectric. Each test starts
 * from a cleared DataStore, local mode and group 1, and ends by closing and deleting the file. The
 * view models answer through callbacks and observable values that settle on the main looper. So
 * waitUntil and await keep idling that looper until a callback has fired or a value is as
 * expected. The assertions then read the rows back through the DAOs.
 */
package com.example.comiexhibitionhelper.data.model

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.dataStore
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.checkRequiredSettings
import com.example.comiexhibitionhelper.service.connectLocalDatabase
import com.example.comiexhibitionhelper.data.model.room.Tag as RoomTag
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the local data jobs rest on, through the view models as the pages call them. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
  private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
  /**
   * Throws when no database is connected, so it is only usable between openDatabase and
   * closeDatabase.
   */
  private val db get() = GlobalStore.db.value!!

  @Before
  fun openDatabase() {
    runBlocking { context.dataStore.edit { it.clear() } } // the settings store outlives each test's files
    // GlobalStore is process-wide and outlives each test, so the mode and group are set again
    // before the database is connected.
    GlobalStore.databaseType.value = DatabaseType.Local.value
    GlobalStore.groupId.value = 1
    runBlocking { connectLocalDatabase(context, "data-layer-test.db") }
  }

  @After
  fun closeDatabase() {
    // Set to null after closing so no later read through db reaches a closed database; the file is
    // deleted so every test starts with empty tables.
    GlobalStore.db.value?.close()
    GlobalStore.db.value = null
    context.deleteDatabase("data-layer-test.db")
  }

  /**
   * Polls condition until it holds, failing with an IllegalStateException that names what after 10
   * seconds. Each round idles the main looper so callbacks posted there run, then sleeps 5 ms to
   * let background work move on.
   */
  private fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  /**
   * Turns a callback API into a return value: start gets a callback that stores its argument, and
   * the looper is idled until that callback has run. A callback that never fires ends in
   * waitUntil's timeout.
   */
  private fun <T> await(what: String, start: ((T) -> Unit) -> Unit): T {
    var result: Result<T>? = null
    start { result = Result.success(it) }
    waitUntil(what) { result != null }
    return result!!.getOrThrow()
  }

  private fun addGood(goods: GoodsModel, dto: GoodDto): Good = await("add ${dto.name}") { goods.addGood(dto, it) }

  @Test
  fun goodEditsKeepTagsAndSetsCountTheirMembersSales() {
    runBlocking { db.tagDao().create(RoomTag("A"), RoomTag("B"), RoomTag("C")) }
    val goods = GoodsModel()
    // The uuid given in the DTO is kept rather than replaced.
    val pen = addGood(goods, GoodDto("pen", 3.0, "", listOf("A", "B"), 10, uuid = "typed-uuid", img = "/img/pen.png"))
    assertEquals("typed-uuid", pen.uuid)

    // The edit swaps tag A for C; the stored row must hold exactly B and C, so old tag links are
    // removed, not added to.
    await<Good>("edit") { goods.updateGood(pen.id, GoodDto("pen", 4.0, "blue", listOf("B", "C"), 8, uuid = pen.uuid), it) }
    val stored = runBlocking { db.goodDao().getGoodWithTags() }.single()
    assertEquals(listOf("B", "C"), stored.tags.map { it.name }.sorted())
    assertEquals(4.0, stored.good.price, 0.0)
    assertEquals("blue", stored.good.remark)

    // A set good sold twice counts two against each of its members.
    val ink = addGood(goods, GoodDto("ink", 1.0, "", listOf(), 10))
    // setIds lists the member goods' ids joined by a comma.
    val set = addGood(goods, GoodDto("set", 3.5, "", listOf(), 5, setIds = "${pen.id},${ink.id}"))
    val tickets = TicketsModel()
    tickets.addTicketGood(Good(set.id, groupId = 1, name = "set", price = 3.5, stock = 5))
    tickets.addTicketGood(Good(set.id, groupId = 1, name = "set", price = 3.5, stock = 5))
    // singleOrNull is null for two lines, so two adds of the same good must merge into one line of
    // number 2.
    waitUntil("the order line") { tickets.ticketGoodList.value.singleOrNull()?.number == 2 }
    await<Int>("save") { done -> tickets.saveTicket { id, _ -> done(id) } }
    // Set costs are only read once the goods list has been loaded again after the save.
    await<Unit>("reload") { done -> goods.getGoodList(onSuccess = { done(Unit) }) }
    assertEquals(2, goods.getSetCost(pen.id))
    assertEquals(2, goods.getSetCost(ink.id))
    assertEquals(0, goods.getSetCost(set.id))
  }

  @Test
  fun savedTicketHoldsLinesGiftsAndTheDiscountedTotal() {
    val goods = GoodsModel()
    val cup = addGood(goods, GoodDto("cup", 12.0, "", listOf(), 20))
    val gift = addGood(goods, GoodDto("badge", 2.0, "", listOf(), 5))
    val discounts = DiscountVM()
    // Gift discount: type 1, from a total of 20, gives 2 of the badge.
    await<Discount>("gift") { discounts.addDiscount(DiscountDto("满赠", 1, 20.0, gift.id, 2, null, true, null), it) }
    // Reduction discount: type 2, from a total of 30, takes 5 off.
    await<Discount>("reduction") { discounts.addDiscount(DiscountDto("满减", 2, 30.0, null, null, 5.0, true, null), it) }
    waitUntil("the discounts") { discounts.discountList.value.size == 2 }

    val tickets = TicketsModel()
    tickets.setDiscountVM(discounts)
    repeat(2) { tickets.addTicketGood(Good(cup.id, groupId = 1, name = "cup", price = 12.0, stock = 20)) }
    waitUntil("the gift line") { tickets.discountTicketGoods.value.isNotEmpty() }
    // 24 reaches the gift (20) but not the reduction (30).
    assertEquals(24.0, tickets.finalTotal, 0.0)
    assertEquals(listOf(gift.id to 2), tickets.discountTicketGoods.value.map { it.goodId to it.number })

    // A third cup brings the sum to 36, past 30, so 5 comes off: 36 - 5 = 31.
    tickets.addTicketGood(Good(cup.id, groupId = 1, name = "cup", price = 12.0, stock = 20))
    waitUntil("the reduction") { tickets.reductionPrice.value == 5.0 }
    assertEquals(31.0, tickets.finalTotal, 0.0)

    val ticketId = await<Int>("save") { done -> tickets.saveTicket { id, _ -> done(id) } }
    val saved = runBlocking { db.ticketDao().findAllWithGoodsAndDiscounts() }.single()
    assertEquals(ticketId, saved.ticket.id)
    assertEquals(31.0, saved.ticket.total, 0.0)
    assertEquals(5.0, saved.ticket.reductionPrice!!, 0.0)
    assertEquals(listOf(cup.id to 3), saved.ticketGoods.map { it.ticketGood.goodId to it.ticketGood.number })
    assertEquals(listOf(gift.id to 2), saved.discountTicketGoods.map { it.discountTicketGood.goodId to it.discountTicketGood.number })
    // Saving takes the 2 gifted badges from their stock of 5.
    assertEquals(3, runBlocking { db.goodDao().findGoodById(gift.id) }!!.stock)
    // A save empties the order lines for the next ticket.
    assertTrue(tickets.ticketGoodList.value.isEmpty())
  }

  @Test
  fun syncedGoodsArriveWithTagsAndRemappedSetLinks() {
    runBlocking { db.tagDao().create(RoomTag("old")) }
    val goods = GoodsModel()
    // Same uuid as the first synced good below.
    val existing = addGood(goods, GoodDto("kept", 1.0, "", listOf(), 1, uuid = "u-kept"))
    await<Unit>("reload") { done -> goods.getGoodList(onSuccess = { done(Unit) }) }
    val sent = listOf(
      SyncGood(7, "kept", 9.0, 9, uuid = "u-kept"),
      SyncGood(8, "card", 2.0, 4, listOf("old", "new"), uuid = "u-card"),
      SyncGood(9, "sticker", 1.0, 6, listOf("new"), uuid = "u-sticker"),
      SyncGood(10, "pack", 2.5, 3, setIds = "8,9", uuid = "u-pack"),
    )
    // The ids 7 to 10 are the sender's own. The result holds only rows newly inserted: the good
    // whose uuid already exists is skipped, so three of four.
    val ids = await<List<Long>>("sync") { goods.syncGoodsViaQr(Json.encodeToString(sent), listOf("old"), {}, it) }
    assertEquals(3, ids.size)

    val stored = runBlocking { db.goodDao().getGoodWithTags() }.associateBy { it.good.name }
    // The existing good keeps its price of 1.0, not the synced 9.0.
    assertEquals(1.0, stored.getValue("kept").good.price, 0.0)
    // "old" existed before the sync and "new" is made during it; the card links to both.
    assertEquals(listOf("new", "old"), stored.getValue("card").tags.map { it.name }.sorted())
    assertEquals(listOf("new"), stored.getValue("sticker").tags.map { it.name })
    val card = stored.getValue("card").good.id
    val sticker = stored.getValue("sticker").good.id
    // The pack's "8,9" is rewritten to the local ids given to card and sticker.
    assertEquals("$card,$sticker", stored.getValue("pack").good.setIds)
    assertTrue(existing.id !in ids.map { it.toInt() })
  }

  @Test
  fun aSetLinkToAGoodOutsideTheSyncedBatchIsDropped() {
    val goods = GoodsModel()
    val sent = listOf(
      SyncGood(8, "card", 2.0, 4, uuid = "u-card"),
      SyncGood(10, "pack", 2.5, 3, setIds = "8,99", uuid = "u-pack"),
    )
    val ids = await<List<Long>>("sync") { goods.syncGoodsViaQr(Json.encodeToString(sent), listOf(), {}, it) }
    assertEquals(2, ids.size)
    val stored = runBlocking { db.goodDao().findAll() }.associateBy { it.name }
    // 99 names no good in the batch, so of "8,99" only card's local id remains.
    assertEquals("${stored.getValue("card").id}", stored.getValue("pack").setIds)
  }

  @Test
  fun requiredSettingsAreReadBackAndAMissingOneFails() = runBlocking {
    val prefs = PreferencesManager(context)
    prefs.editString(PreferencesKeys.DatabaseType.value, DatabaseType.Local.value)
    prefs.editString(PreferencesKeys.LocalDatabaseAddress.value, "shop.db")
    // Local mode with an address but no local group name fails.
    assertFalse(checkRequiredSettings(prefs))

    prefs.editString(PreferencesKeys.LocalGroupName.value, "stall")
    // Passing the check also copies the stored values into GlobalStore.
    assertTrue(checkRequiredSettings(prefs))
    assertEquals("stall", GlobalStore.groupName.value)
    assertEquals("shop.db", GlobalStore.localDatabaseAddress.value)

    prefs.editString(PreferencesKeys.DatabaseType.value, DatabaseType.Remote.value)
    prefs.editString(PreferencesKeys.RemoteDatabaseAddress.value, "http://127.0.0.1:1/")
    prefs.editString(PreferencesKeys.GroupName.value, "stall")
    // Remote mode with an address and group name still fails; no remote token is written in this
    // test.
    assertFalse(checkRequiredSettings(prefs))
  }
}
