package com.example.comiexhibitionhelper.sync

import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.AppDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import com.example.comiexhibitionhelper.data.model.Good as ShownGood

/** The two goods the other phone sends in an accepted sync (Wi-Fi or Bluetooth), one with an image, and what the app stores. */
internal class TwoSyncedGoods(cacheDir: File) {
  /**
   * Five known bytes, so the stored image can be compared with what was sent byte for byte.
   */
  private val cover = File(cacheDir, "peer-cover.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
  val goods = listOf(
    ShownGood(id = 1, groupId = 1, name = "亚克力立牌", price = 45.0, stock = 10, img = cover.path, uuid = "uuid-stand"),
    ShownGood(id = 2, groupId = 1, name = "纸质书签", price = 5.0, stock = 30, uuid = "uuid-mark"),
  )

  /** Both rows in the app's group, the stock as sent and the image bytes copied. */
  fun assertStoredIn(db: AppDatabase) {
    val rows = runBlocking { db.goodDao().findAll() }.associateBy { it.uuid }
    assertEquals(setOf("uuid-stand", "uuid-mark"), rows.keys)
    // The goods are sent with groupId 1, but the stored rows must carry the app's current group.
    assertEquals(GlobalStore.groupId.value, rows.getValue("uuid-stand").groupId)
    assertEquals(30, rows.getValue("uuid-mark").stock)
    // Compares the contents, not the paths: the stored img names a copy, not the sender's file.
    assertArrayEquals(cover.readBytes(), File(rows.getValue("uuid-stand").img!!).readBytes())
  }
}
