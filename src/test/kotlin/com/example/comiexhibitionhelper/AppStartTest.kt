package com.example.comiexhibitionhelper

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity launched as the device would, showing the Welcome form. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
  private val welcome = "还没有设置社团，请先设置一个社团名"

  @Test
  fun firstStartShowsTheWelcomeForm() {
    launch()
    waitForText(welcome)
    assertTrue(screenshot("start").length() > 0)
  }
}
