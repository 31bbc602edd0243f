/*
 * Exercises AppDatabase directly under Robolectric, without view models, through the DAOs for
 * tags, goods, tickets, ticket lines, gift lines, snapshots and Bluetooth devices. Each test works
 * on test.db, opened in setUp and closed and deleted in tearDown. A test that closes the database
 * itself must leave a newly opened one in db for tearDown to close. The first test checks the
 * relations and how line changes keep a ticket's stored total; the second checks snapshot
 * replacement and that the schema check on reopening accepts the file.
 */
package com.example.comiexhibitionhelper.service

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.SnapshotItem
import com.example.comiexhibitionhelper.data.model.room.Tag
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.data.model.room.TicketSnapshot
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
  private val context: Context = ApplicationProvider.getApplicationContext()
  /**
   * Reassigned when a test reopens the file.
   */
  private lateinit var db: AppDatabase

  // As connectLocalDatabase opens it.
  private fun open() = Room.databaseBuilder(context, AppDatabase::class.java, "test.db").build()

  @Before
  fun setUp() {
    db = open()
  }

  @After
  fun tearDown() {
    db.close()
    context.deleteDatabase("test.db")
  }

  @Test
  fun goodsWithTagsAndTicketLinesKeepTheTicketTotal() = runBlocking {
    // Goods are then linked by passing Tag values with these names.
    db.tagDao().create(Tag("drink"), Tag("food"))
    // insert returns the new row id as a Long.
    val tea = db.goodDao().insert(Good(groupId = 1, name = "Tea", price = 3.5, stock = 10), listOf(Tag("drink"))).toInt()
    val bun = db.goodDao().insert(Good(groupId = 1, name = "Bun", price = 2.0, stock = 5), listOf(Tag("food"), Tag("drink"))).toInt()
    // 9.0 matches the lines: 2 x 3.5 + 1 x 2.0.
    val ticketId = db.ticketDao().insert(
      Ticket(total = 9.0, createTime = "2025-05-01T10:00"),
      listOf(TicketGood(number = 2, goodId = tea), TicketGood(number = 1, goodId = bun))
    ).toInt()
    // A gift line for Bun on this ticket; discount id 1 is only a number here, no discount row is
    // made.
    db.discountTicketGoodDao().createMultiple(DiscountTicketGood(ticketId = ticketId, number = 1, goodId = bun, discountId = 1))

    val goods = db.goodDao().getGoodWithTagsAndTicketGoods().associateBy { it.good.name }
    assertEquals(listOf("drink"), goods.getValue("Tea").tags.map { it.name })
    assertEquals(setOf("drink", "food"), goods.getValue("Bun").tags.map { it.name }.toSet())
    assertEquals(listOf(2), goods.getValue("Tea").ticketGoods.map { it.number })
    assertEquals(listOf(ticketId), goods.getValue("Bun").ticketGoods.map { it.ticketId })

    val ticket = db.ticketDao().findAllWithGoodsAndDiscounts().single()
    assertEquals(listOf("Tea" to 2, "Bun" to 1), ticket.ticketGoods.map { it.good.name to it.ticketGood.number })
    assertEquals(listOf("Bun"), ticket.discountTicketGoods.map { it.good.name })

    // Every line change recalculates the total from the lines: 4 * 3.5 + 1 * 2.0, then one more
    // Tea, then that line removed again.
    val ticketGoodDao = db.ticketGoodDao()
    val teaLine = ticketGoodDao.findByTicketId(ticketId).first { it.good.name == "Tea" }.ticketGood
    // Returns the rows changed, 1; the total becomes 4 x 3.5 + 2.0 = 16.
    assertEquals(1, ticketGoodDao.updateNumber(teaLine.id!!, 4, ticketId))
    assertEquals(16.0, db.ticketDao().findAllTickets().single().total, 0.0)
    // A null id lets the database assign one; one more Tea adds 3.5 for 19.5.
    val added = ticketGoodDao.createAndUpdateTotal(TicketGood(null, ticketId, 1, tea)).toInt()
    assertEquals(19.5, db.ticketDao().findAllTickets().single().total, 0.0)
    // Only the id and ticket id match the stored line, not number 0 or good -1, and the row is
    // still deleted; the total drops back to 16.
    assertEquals(1, ticketGoodDao.deleteAndUpdateTotal(TicketGood(added, ticketId, 0, -1)))
    assertEquals(listOf(4, 1), ticketGoodDao.findByTicketId(ticketId).map { it.ticketGood.number })
    assertEquals(16.0, db.ticketDao().findAllTickets().single().total, 0.0)
  }

  @Test
  fun snapshotsAndDevicesSurviveReopening() = runBlocking {
    val snapshot = TicketSnapshot("s1", "2025-05-01T10:00", "new")
    val snapshotDao = db.snapshotDao()
    // Items get null ids so the database assigns them.
    snapshotDao.createSnapshot(snapshot, listOf(SnapshotItem(null, "s1", "Tea", 2), SnapshotItem(null, "s1", "Bun", 1)))
    // A second create with an id already used returns null.
    assertNull(snapshotDao.createSnapshot(snapshot, listOf()))
    // Override replaces the state and the whole item list: after it only Bun x 3 remains.
    snapshotDao.overrideSnapshot(snapshot.copy(state = "done"), listOf(SnapshotItem(null, "s1", "Bun", 3, uuid = "u-bun")))
    // Only the first device has a type, so the lookup by type finds one.
    db.blueToothDao().insertDevice(BlueToothDevice("00:11:22:33:44:55", "Printer", "printer"), BlueToothDevice("66:77:88:99:AA:BB", "Phone"))

    // Without its stored hash the file is checked table by table against the v15 schema when it
    // is opened again; the hash is then written back and checked on the next open.
    db.openHelper.writableDatabase.execSQL("DROP TABLE room_master_table")
    db.close()
    // Both opens must read back the same data.
    repeat(2) {
      db = open()
      val list = db.snapshotDao().getSnapshotList().single()
      assertEquals("done", list.snapshot.state)
      assertEquals(listOf("Bun" to 3), list.list.map { it.name to it.number })
      assertEquals(listOf("Printer"), db.blueToothDao().findByType("printer").map { it.name })
      db.close()
    }
    // tearDown closes db, so an open database is left in it.
    db = open()
  }
}
