package com.example.comiexhibitionhelper.settings

import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import com.example.apiserver.ApiServer
import com.example.comiexhibitionhelper.AppTest
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.ui.components.loading
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
  private val apk = "stand-in apk".toByteArray()
  override val server = ApiServer(token = "secret", updateVersion = "1.2.0", apk = apk)

  @Before
  fun noLoading() = loading.clear()

  private fun setting(key: PreferencesKeys) = runBlocking { PreferencesManager(app).getString(key.value) }
  private fun replaceIn(label: String, text: String) =
    compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

  private fun openSettings() {
    localSettings("settings.db")
    launch()
    waitForText("标签多选")
    tab("设置")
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
    waitUntil("the prefix kept") { setting(PreferencesKeys.QrcodePrefix) == "A1" && GlobalStore.getQrcodePrefix() == "A1-" }
    close(); forgetProcessState(); launch()
    waitForText("标签多选")
    waitUntil("the prefix read at start") { GlobalStore.getQrcodePrefix() == "A1-" }
  }

  @Test
  fun aNewerVersionIsShownAndItsApkDownloadedAndHandedToTheInstaller() {
    openSettings()
    click("关于")
    waitForText("最新版本: 1.2.0")
    assertTrue(shows(hasText("当前版本: 1.0.0")) && shows(hasText("新")))
    click("下载并安装")
    val intent = waitForIntent()
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertEquals("content", intent.data!!.scheme)
    assertTrue(intent.data.toString().endsWith("latest-release.apk"))
    assertEquals(String(apk), String(app.cacheDir.walk().single { it.name.endsWith("latest-release.apk") }.readBytes()))
    assertTrue(shows(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f))))
  }

  private fun waitForIntent(): Intent {
    var intent: Intent? = null
    waitUntil("the install intent") { intent = shadowOf(app).nextStartedActivity; intent != null }
    return intent!!
  }
}
