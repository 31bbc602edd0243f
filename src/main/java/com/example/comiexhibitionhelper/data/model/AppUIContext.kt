package com.example.comiexhibitionhelper.data.model

import android.app.Application
import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.navigation.NavHostController
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job

/**
 * What every page gets from the app shell: the navigation controller, the Scaffold's inner padding, the global
 * snackbar and the Application. Without a shell (a page's default argument) messages are dropped.
 */
class AppUIContext(
  navController: NavHostController,
  innerPadding: PaddingValues,
  showSnackbar: (UseMessageParams) -> Job = { Job() },
  private val appProvider: () -> Application? = { null },
) {
  val controller = navController
  // nav and controller are the same object under two names.
  val nav = navController
  val outerPadding = innerPadding
  val useMessage = showSnackbar
  // This is evaluated on every read. Without an app shell it is always null.
  val getApplication: Application? get() = appProvider()
  // This Context comes from the navigation controller, so it is available even when getApplication
  // is null.
  val ctx: Context get() = controller.context
}
