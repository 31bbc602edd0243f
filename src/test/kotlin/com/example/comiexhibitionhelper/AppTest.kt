package com.example.comiexhibitionhelper

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.Group
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.connectLocalDatabase
import com.example.comiexhibitionhelper.service.reactiveRefMap
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.drake.net.NetConfig
import com.example.apiserver.ApiServer
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the app as a device would: MainActivity launched under Robolectric, with a fresh settings store. */
abstract class AppTest {
  /** Runs before the compose rule, whose first step waits for Compose to idle, which needs the UI dispatcher. */
  @get:Rule(order = 0)
  val uiDispatcher = object : ExternalResource() {
    override fun before() {
      restartUiDispatcher()
    }
  }
  @get:Rule(order = 1)
  val compose = createEmptyComposeRule()
  protected val app: Application = ApplicationProvider.getApplicationContext()
  protected var scenario: ActivityScenario<MainActivity>? = null
  /** The replacement API server; the update host the app names points at it, so no run leaves loopback. */
  protected open val server = ApiServer(token = "secret")

  @Before
  fun freshApp() {
    // Clears saved preferences so each test starts as a first run.
    runBlocking { app.dataStore.edit { it.clear() } }
    forgetProcessState()
    server.start()
    // Requests to the update host go to the local server. trimEnd drops a trailing slash so joined
    // paths don't get a double slash.
    NetConfig.urlRewrites["https://updates.example"] = server.url.trimEnd('/')
  }

  @After
  fun closeApp() {
    // Tears down in the same order restart uses, so nothing from this test reaches the next.
    close()
    forgetProcessState()
    server.stop()
  }

  /**
   * What a new process would not have: the global store, the open database and the watchers that earlier view
   * models hung on the store (left, every store change would reload and clear their lists alongside the screen's).
   */
  protected fun forgetProcessState() {
    // Watchers are cleared first, so the store changes below don't set off their reloads.
    reactiveRefMap.map.values.forEach { it.clear() }
    // The database is closed before the store forgets it, since after GlobalStore.clear() it can
    // no longer be reached from here.
    GlobalStore.db.value?.close()
    GlobalStore.clear()
    // Set back by hand to their first-run values.
    GlobalStore.remoteToken.value = ""
    GlobalStore.autoGenSnapshot.value = false
    GlobalStore.enableBlueTooth.value = false
    GlobalStore.printWhenCreatingTicket.value = false
  }

  protected fun settings(vararg values: Pair<PreferencesKeys, String>) = runBlocking {
    // A new PreferencesManager for each key, with every edit awaited inside runBlocking.
    values.forEach { (key, value) -> PreferencesManager(app).editString(key.value, value) }
  }

  /**
   * What a finished local first-run setup leaves: the settings and the group row. The database stays open
   * (GlobalStore.db) for the test to fill; the next start finds the group and opens Tickets.
   */
  protected fun localSettings(database: String = "shop.db", group: String = "stall"): AppDatabase {
    settings(
      PreferencesKeys.DatabaseType to DatabaseType.Local.value,
      PreferencesKeys.LocalDatabaseAddress to database,
      PreferencesKeys.LocalGroupName to group,
    )
    return runBlocking {
      connectLocalDatabase(app, database)
      // The !! fails if connectLocalDatabase did not put the database in GlobalStore.db.
      GlobalStore.db.value!!.also { it.groupDao().create(Group(name = group)) }
    }
  }

  /**
   * Closes the activity, then takes every window left (its own, dialogs, popups) off the window manager:
   * Robolectric's destroy leaves them attached, and a composition that outlives its test keeps later tests'
   * Compose from getting idle.
   */
  protected fun close() {
    scenario?.close()
    scenario = null
    // removeView(View, boolean) is reached by reflection. true asks for immediate removal, so the
    // windows are gone before the next test starts.
    val remove = windows.javaClass.getMethod("removeView", View::class.java, Boolean::class.javaPrimitiveType)
    windowViews().forEach { remove.invoke(windows, it, true) }
  }

  /**
   * WindowManagerGlobal is process-wide, so its views include windows left by earlier activities
   * in this process.
   */
  private val windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
  private fun windowViews() =
    (windows.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(windows) as List<*>).map { it as View }

  /**
   * Call right after a dialog with text fields opens. Under Robolectric a wrap-content dialog window that holds
   * a text field asks for a new layout on every frame, so Compose never gets idle; at the screen's width it settles.
   */
  protected fun widenDialogs() {
    fun dialogs() = windowViews().filter {
      (it.layoutParams as? WindowManager.LayoutParams)?.run { width == WRAP_CONTENT && type == TYPE_APPLICATION } == true
    }
    // Gives up after 10 seconds if no dialog appears.
    val end = System.currentTimeMillis() + 10_000
    while (dialogs().isEmpty()) {
      check(System.currentTimeMillis() < end) { "no dialog opened: " + windowViews().map { it.layoutParams } }
      // Each pass runs looper messages and steps the Compose clock one frame, so the dialog can
      // appear even while the clock is stepped by hand.
      shadowOf(Looper.getMainLooper()).idle()
      compose.mainClock.advanceTimeByFrame()
    }
    dialogs().forEach { view ->
      val params = view.layoutParams as WindowManager.LayoutParams
      // Screen width stops the per-frame relayout described above.
      params.width = MATCH_PARENT
      view.context.getSystemService(WindowManager::class.java)!!.updateViewLayout(view, params)
    }
  }

  /**
   * Compose's UI dispatcher lives as long as the process. When a test ends while it waits for a main-looper
   * message, Robolectric drops the message and the dispatcher never runs again: global state changes then never
   * reach the next test's screen. Clear its waiting flags and dispatch again, as a fresh process would.
   */
  private fun restartUiDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val flags = listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")
      .map { AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true } }
    // With both flags false, the dispatcher takes nothing as scheduled, so the dispatch below
    // posts a new message.
    flags.forEach { it.set(dispatcher, false) }
    // An empty runnable is enough to make it schedule its dispatch again.
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
  }

  protected fun launch(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

  /** A later start of the app: a new process with the same settings and database files. */
  protected fun restart() {
    // Same steps as closeApp, except the settings store and database files are kept, and so is the
    // server.
    close()
    forgetProcessState()
    launch()
  }

  /** Runs the main looper, where the app's coroutines resume, until the condition holds. */
  protected fun waitUntil(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out waiting for $what; on screen: ${screenText()}" }
      shadowOf(Looper.getMainLooper()).idle()
      // The short sleep lets work on other threads move on between looper passes.
      Thread.sleep(10)
    }
    // Returns only once Compose is idle, so the caller sees a settled screen.
    compose.waitForIdle()
  }

  /**
   * One frame: while a test steps the clock by hand (the start page's animations keep an auto-advancing clock from
   * getting idle), one frame of it; else until Compose is idle.
   */
  protected fun frame() {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
    if (!compose.mainClock.autoAdvance) compose.mainClock.advanceTimeByFrame() else compose.waitForIdle()
  }

  protected fun frames(n: Int = 10) = repeat(n) { frame() }

  /**
   * Every text on screen, unmerged, joined with "|" for timeout messages.
   */
  private fun screenText() = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
    .fetchSemanticsNodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.joinToString("|")

  protected fun shows(matcher: SemanticsMatcher) =
    compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

  protected fun waitForText(text: String, substring: Boolean = false) =
    waitUntil("\"$text\" on screen") { shows(hasText(text, substring = substring)) }

  protected fun typeInto(label: String, text: String) =
    compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

  protected fun click(text: String) = compose.onNode(hasClickAction() and hasText(text)).performClick()

  /** Taps the bottom bar's button above [label]: the label is a sibling of the button, not its content. */
  protected fun tab(label: String) {
    // fetchSemanticsNode fails unless exactly one node has this text.
    val text = compose.onNode(hasText(label), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
    // Taps 20px above the label's top edge at its horizontal centre. With a label whose top is
    // 1000, that is y 980.
    compose.onAllNodes(isRoot())[0].performTouchInput { click(Offset(text.center.x, text.top - 20f)) }
    compose.waitForIdle()
  }

  /** The back key, pressed in the window on top: it closes a dialog (the activity's back would leave the page). */
  protected fun backInDialog() =
    listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { windowViews().last().dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

  protected fun back() {
    // Goes through the dispatcher, so Compose back handlers get the press before the activity
    // does.
    scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    compose.waitForIdle()
  }

  /** Draws the activity's window into a PNG under target/. */
  protected fun screenshot(name: String): File {
    // A relative path, resolved against the test's working directory.
    val file = File("target/$name.png")
    scenario!!.onActivity { activity ->
      val view = activity.window.decorView
      // The view must already be laid out, because a zero width or height makes createBitmap
      // throw.
      val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
      view.draw(Canvas(bitmap))
      file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return file
  }
}
