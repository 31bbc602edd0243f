package com.example.comiexhibitionhelper

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.GlobalStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Starts the app as a device would: MainActivity launched under Robolectric, with a fresh settings store. */
abstract class AppTest {
  @get:Rule
  val compose = createEmptyComposeRule()
  protected val app: Application = ApplicationProvider.getApplicationContext()
  protected var scenario: ActivityScenario<MainActivity>? = null

  @Before
  fun freshApp() {
    runBlocking { app.dataStore.edit { it.clear() } }
    forgetProcessState()
  }

  @After
  fun closeApp() {
    scenario?.close()
    forgetProcessState()
  }

  /** What a new process would not have: the global store and the open database. */
  protected fun forgetProcessState() {
    GlobalStore.db.value?.close()
    GlobalStore.clear()
    GlobalStore.remoteToken.value = ""
    GlobalStore.autoGenSnapshot.value = false
    GlobalStore.enableBlueTooth.value = false
    GlobalStore.printWhenCreatingTicket.value = false
  }

  protected fun launch(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

  /** Runs the main looper, where the app's coroutines resume, until the condition holds. */
  protected fun waitUntil(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    compose.waitForIdle()
  }

  protected fun shows(matcher: SemanticsMatcher) =
    compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

  protected fun waitForText(text: String, substring: Boolean = false) =
    waitUntil("\"$text\" on screen") { shows(hasText(text, substring = substring)) }

  /** Draws the activity's window into a PNG under target/. */
  protected fun screenshot(name: String): File {
    val file = File("target/$name.png")
    scenario!!.onActivity { activity ->
      val view = activity.window.decorView
      val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
      view.draw(Canvas(bitmap))
      file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return file
  }
}
