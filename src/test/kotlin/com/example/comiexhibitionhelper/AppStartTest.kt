package com.example.comiexhibitionhelper

import androidx.compose.ui.test.hasContentDescription
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity, the Welcome form, local first-run setup and the pages the bottom bar opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
  private val welcome = "还没有设置社团，请先设置一个社团名"

  private fun setting(key: PreferencesKeys) = runBlocking { PreferencesManager(app).getString(key.value) }

  @Test
  fun firstStartShowsTheWelcomeForm() {
    launch()
    waitForText(welcome)
    // This only checks that a non-empty PNG was written. The image content is not compared.
    assertTrue(screenshot("start").length() > 0)
  }

  @Test
  fun localSetupOpensTicketsAndIsKeptForTheNextStart() {
    launch()
    waitForText(welcome)
    typeInto("Google Drive 文件链接", "setup.db")
    click("下一步")
    // The attempt reads the group name right after it saved the database name: typing before that would hand it
    // the next name too, and two attempts creating the same group fail one of them, which clears the store.
    waitUntil("the first attempt's database name saved") { setting(PreferencesKeys.LocalDatabaseAddress) == "setup.db" }
    // A short pause, then a wait whose condition is already true, so it only waits for Compose to
    // idle while the first attempt finishes.
    Thread.sleep(100)
    waitUntil("the first attempt over") { true }
    assertEquals("an empty group name is refused", -1, GlobalStore.groupId.value)
    typeInto("社团名", "stall")
    click("下一步")
    waitForText("标签多选")
    val db = GlobalStore.db.value!!
    val group = runBlocking { db.groupDao().getByName("stall") }!!
    assertEquals(group.id, GlobalStore.groupId.value)
    assertTrue(app.getDatabasePath("setup.db").exists())
    assertEquals("local", setting(PreferencesKeys.DatabaseType))
    assertEquals("setup.db", setting(PreferencesKeys.LocalDatabaseAddress))
    assertEquals("stall", setting(PreferencesKeys.LocalGroupName))

    // restart drops the in-memory store and database, so the group id here has to come back from
    // the saved settings and the database file.
    restart()
    waitForText("标签多选")
    assertEquals(group.id, GlobalStore.groupId.value)
  }

  @Test
  fun theBottomBarOpensEveryPage() {
    localSettings("walk.db")
    launch()
    waitForText("标签多选")
    tab("对账"); waitForText("单据列表")
    // The trailing space is part of the text matched exactly.
    tab("快照"); waitForText("快照 ")
    tab("商品"); waitUntil("the goods page") { shows(hasContentDescription("新增")) }
    tab("设置"); waitForText("社团名 - ", substring = true)
    click("关于"); waitForText("当前版本", substring = true)
    back(); click("蓝牙打印"); waitForText("权限", substring = true)
    back(); click("蓝牙通信(开发中)"); waitForText("启用蓝牙通信")
    back(); tab("新单据"); waitForText("标签多选")
    // Backing out past the start page must finish the activity.
    back(); back()
    scenario!!.onActivity { assertTrue(it.isFinishing) }
  }
}
