/*
 * Drives the Settings and About pages of the full app under Robolectric in local mode, using
 * AppTest's helpers and an API server that serves an update version and an apk body. openSettings
 * writes the local settings, launches and moves to the settings tab. Each test then edits a
 * setting through the UI and checks it in the stored preferences, in GlobalStore, or after a
 * restart. Other tests cover the update download and the install intent it starts, and switching
 * to another local file or to remote mode. One checks that a return to the first page leaves the
 * NavController with no extra destination listener, counted by reflection.
 */
package com.example.comiexhibitionhelper.settings

import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import com.example.apiserver.ApiServer
import com.example.comiexhibitionhelper.AppTest
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.service.DatabaseType
import com.drake.net.NetConfig
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.ui.components.loading
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Settings and About in local mode; the replacement server publishes version 1.2.0 (this app is 1.0.0). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsPageTest : AppTest() {
  /**
   * The bytes the server hands out as the apk; the downloaded file must hold exactly these.
   */
  private val apk = "stand-in apk".toByteArray()
  /**
   * Overrides AppTest's server so the About page has an update to offer.
   */
  override val server = ApiServer(token = "secret", updateVersion = "1.2.0", apk = apk)

  @Before
  fun noLoading() = loading.clear()

  /**
   * Reads the stored value afresh on each call, so it can be polled.
   */
  private fun setting(key: PreferencesKeys) = runBlocking { PreferencesManager(app).getString(key.value) }
  private fun replaceIn(label: String, text: String) =
    compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

  private fun openSettings() {
    // Local settings for settings.db must be in place before launch.
    localSettings("settings.db")
    launch()
    waitForText("标签多选")
    tab("设置")
    // The group row's header, matched as a substring since the name follows it.
    waitForText("社团名 - ", substring = true)
  }

  @Test
  fun theQrPrefixIsKeptAndUsedAtTheNextStart() {
    openSettings()
    click("二维码前缀 - ")
    click("编辑")
    replaceIn("二维码前缀", "A1")
    click("保存")
    waitForText("A1")
    // The preference holds the prefix as typed; GlobalStore's getter gives it with a trailing
    // dash.
    waitUntil("the prefix kept") { setting(PreferencesKeys.QrcodePrefix) == "A1" && GlobalStore.getQrcodePrefix() == "A1-" }
    restart()
    waitForText("标签多选")
    // Checked again after the restart, once the first page is up.
    waitUntil("the prefix read at start") { GlobalStore.getQrcodePrefix() == "A1-" }
  }

  @Test
  fun cancelAfterASaveGoesBackToTheSavedText() {
    openSettings()
    click("二维码前缀 - ")
    click("编辑")
    replaceIn("二维码前缀", "A1")
    click("保存")
    waitUntil("the prefix kept") { setting(PreferencesKeys.QrcodePrefix) == "A1" }
    click("编辑")
    click("取消")
    compose.onNode(hasText("二维码前缀") and hasText("A1")).assertExists() // the field (the header reads "二维码前缀 - ")
  }

  @Test
  fun aNewerVersionIsShownAndItsApkDownloadedAndHandedToTheInstaller() {
    openSettings()
    click("关于")
    // 1.2.0 is read from the server; 1.0.0 is the app's own.
    waitForText("最新版本: 1.2.0")
    assertTrue(shows(hasText("当前版本: 1.0.0")) && shows(hasText("新")))
    click("下载并安装")
    // Polls Robolectric's record of started activities.
    val intent = waitForIntent()
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("application/vnd.android.package-archive", intent.type)
    // The apk goes to the installer as a content URI, not a file path.
    assertEquals("content", intent.data!!.scheme)
    assertTrue(intent.data.toString().endsWith("latest-release.apk"))
    // Exactly one file under the cache ends with that name, and it holds the server's bytes.
    assertEquals(String(apk), String(app.cacheDir.walk().single { it.name.endsWith("latest-release.apk") }.readBytes()))
    // The progress bar stands at 1 of 0..1: the download reached its end.
    assertTrue(shows(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f))))
  }

  /** A POST to the server as another device would make it. */
  private fun call(path: String, json: String) = OkHttpClient().newCall(Request.Builder().url(server.url + path)
    .header("Authorization", "secret").post(json.toRequestBody("application/json".toMediaType())).build()).execute().close()

  /**
   * Looks up a group row in the open local database; null when none is open or no row has the
   * name.
   */
  private fun groupRow(name: String) = runBlocking { GlobalStore.db.value?.groupDao()?.getByName(name) }

  @Test
  fun theLocalGroupRenameAndTheAutoSnapshotSwitchAreKeptForTheNextStart() {
    openSettings()
    click("社团名 - ")
    click("编辑")
    replaceIn("社团名", "club")
    click("保存")
    waitUntil("the group row renamed and its name shown") {
      groupRow("club") != null && setting(PreferencesKeys.LocalGroupName) == "club" &&
        compose.onAllNodes(hasText("社团名 - ") and hasText("club")).fetchSemanticsNodes().isNotEmpty()
    }
    // The old name's row is gone, so the save renamed the row instead of adding one.
    assertEquals(null, groupRow("stall"))
    // onNode requires exactly one toggle on the page.
    compose.onNode(isToggleable()).performClick()
    waitUntil("the switch kept") { setting(PreferencesKeys.AutoGenSnapshot) == "true" }

    restart()
    waitForText("标签多选")
    // The switch is read back into GlobalStore at start.
    waitUntil("the switch read at start") { GlobalStore.autoGenSnapshot.value }
    tab("设置")
    waitForText("club")
    // After the restart the switch shows on; turning it off is stored as "false".
    compose.onNode(isToggleable()).assertIsOn().performClick()
    waitUntil("the switch off") { setting(PreferencesKeys.AutoGenSnapshot) == "false" && !GlobalStore.autoGenSnapshot.value }
    compose.onNode(isToggleable()).assertIsOff()
  }

  /** Expands the database settings. */
  private fun openDatabaseSettings() {
    click("数据库")
    waitForText("数据库类型")
  }

  /**
   * The listeners on the app's NavController, which the NavHost hangs on the activity's lifecycle as an observer
   * (the observer holds the controller).
   */
  private fun destinationListeners(): Int {
    // Set inside onActivity, whose block runs on the main thread before the call returns.
    var count = 0
    // Reads private fields of LifecycleRegistry and NavController by reflection, so it depends on
    // their names. The first lifecycle observer with a NavController field gives the controller;
    // firstNotNullOf throws if there is none.
    scenario!!.onActivity { activity ->
      val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }
        .get(activity.lifecycle) as Iterable<*>
      val nav = observers.map { (it as Map.Entry<*, *>).key!! }.firstNotNullOf { observer ->
        observer.javaClass.declaredFields.map { it.isAccessible = true; it.get(observer) }.filterIsInstance<NavController>().firstOrNull()
      }
      count = (NavController::class.java.getDeclaredField("onDestinationChangedListeners").apply { isAccessible = true }
        .get(nav) as Collection<*>).size
    }
    return count
  }

  @Test
  fun aReturnToWelcomeLeavesNoDestinationListenerBehind() {
    openSettings()
    // Counted before the database settings are saved, which sends the app back to the first page.
    val listeners = destinationListeners()
    openDatabaseSettings()
    click("编辑")
    click("保存")
    waitForText("标签多选")
    // The count must fall back to what it was, not grow with each return.
    waitUntil("as many destination listeners as before the return") { destinationListeners() == listeners }
  }

  @Test
  fun anotherLocalDatabaseIsPickedFromTheListAndOpenedAfterACancel() {
    // A second local file is made first and given a good, so picking it shows a visible change.
    localSettings("other.db").run { runBlocking { goodDao().createGood(Good(groupId = 1, name = "画集", price = 30.0)) } }
    forgetProcessState()
    openSettings()
    openDatabaseSettings()
    waitForText("settings.db")
    click("编辑")
    replaceIn("数据库名称", "typo.db")
    // Cancel drops the typed name; the shown value stays settings.db.
    click("取消")
    waitForText("settings.db")
    assertFalse(shows(hasText("typo.db")))

    click("选择现有数据库")
    waitForText("other.db")
    compose.onNode(hasClickAction() and hasText("other.db")).performClick()
    click("保存")
    // The good seeded in other.db appears once the app has switched to it.
    waitForText("画集")
    waitUntil("the other database open") { GlobalStore.db.value?.openHelper?.databaseName == "other.db" }
    assertEquals("other.db", setting(PreferencesKeys.LocalDatabaseAddress))
    assertEquals(DatabaseType.Local.value, setting(PreferencesKeys.DatabaseType))
  }

  @Test
  fun switchingToRemoteKeepsTheTokenAndAddressAndOpensTheServersGroup() {
    // The remote group name is written ahead while the app still starts in local mode.
    settings(PreferencesKeys.GroupName to "stall")
    // The server already holds the group and a good, so the switch has something to show.
    call("group", "{\"name\":\"stall\"}")
    call("goods", "{\"name\":\"徽章\",\"price\":10.0,\"tags\":[],\"stock\":5}")
    openSettings()
    openDatabaseSettings()
    // The second database type option; its fields then include the token.
    compose.onAllNodes(isSelectable())[1].performClick()
    waitForText("Api密钥")
    // The second 编辑 button edits the token and the first the address; isEnabled narrows 保存 to one
    // node, since onNode allows only one match.
    compose.onAllNodes(hasClickAction() and hasText("编辑"))[1].performClick()
    replaceIn("Api密钥", "secret")
    compose.onNode(hasClickAction() and hasText("保存") and isEnabled()).performClick()
    waitUntil("the token kept") { setting(PreferencesKeys.RemoteToken) == "secret" && GlobalStore.remoteToken.value == "secret" }
    compose.onAllNodes(hasClickAction() and hasText("编辑"))[0].performClick()
    replaceIn("Api地址", server.url)
    compose.onNode(hasClickAction() and hasText("保存") and isEnabled()).performClick()
    // The server's good on screen shows that the app now reads from the server.
    waitForText("徽章")
    assertEquals(DatabaseType.Remote.value, setting(PreferencesKeys.DatabaseType))
    assertEquals(server.url, setting(PreferencesKeys.RemoteDatabaseAddress))
    // The address also becomes Net's host for later requests.
    assertEquals(server.url, NetConfig.host)
  }

  @Test
  fun theSameVersionShowsNoBadge() {
    // A second server that reports the app's own version; finally stops it even when an assertion
    // fails.
    val same = ApiServer(token = "secret", updateVersion = "1.0.0").start()
    try {
      // Sends the update requests to this server's url, without its trailing slash.
      NetConfig.urlRewrites["https://updates.example"] = same.url.trimEnd('/')
      openSettings()
      click("关于")
      waitForText("最新版本: 1.0.0")
      assertFalse(shows(hasText("新")))
      // With no newer version the download button is disabled.
      compose.onNode(hasClickAction() and hasText("下载并安装")).assertIsNotEnabled()
    } finally {
      same.stop()
    }
  }

  private fun waitForIntent(): Intent {
    var intent: Intent? = null
    // nextStartedActivity takes the intent off the queue, so it is kept once found.
    waitUntil("the install intent") { intent = shadowOf(app).nextStartedActivity; intent != null }
    return intent!!
  }
}
