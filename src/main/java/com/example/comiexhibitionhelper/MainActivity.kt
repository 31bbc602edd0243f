/*
 * Hosts the whole app: the activity sets its Compose content to ComiExhibitionHelperApp. That
 * composable runs startup work once, fills in and checks the app version, and lays out a themed
 * Scaffold whose bottom bar and NavHost share one NavController. Every page receives the same
 * AppUIContext bundle of controller, padding, snackbar trigger and application provider.
 * Destinations are composed with the activity-level ViewModelStoreOwner, so the view models they
 * request are shared across pages. The start route lives in saveable state that the Welcome page
 * switches to Tickets.
 */
package com.example.comiexhibitionhelper

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.SettingsVM
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.checkAndConnectLocalDatabase
import com.example.comiexhibitionhelper.service.checkRequiredSettings
import com.example.comiexhibitionhelper.service.initOptionalSettings
import com.example.comiexhibitionhelper.ui.components.BottomNav
import com.example.comiexhibitionhelper.ui.components.GlobalLoading
import com.example.comiexhibitionhelper.ui.components.LifecycleEventListener
import com.example.comiexhibitionhelper.ui.components.useSnackbar
import com.example.comiexhibitionhelper.ui.pages.AboutPage
import com.example.comiexhibitionhelper.ui.pages.SettingsPage
import com.example.comiexhibitionhelper.ui.pages.WelcomePage
import com.example.comiexhibitionhelper.ui.pages.bluetooth.BlueToothPage
import com.example.comiexhibitionhelper.ui.pages.bluetooth.BlueToothPrinterPage
import com.example.comiexhibitionhelper.ui.pages.getPackageInfoCompat
import com.example.comiexhibitionhelper.ui.pages.goods.GoodsPage
import com.example.comiexhibitionhelper.ui.pages.snapshot.SnapshotPage
import com.example.comiexhibitionhelper.ui.pages.snapshot.detail.SnapshotDetailPage
import com.example.comiexhibitionhelper.ui.pages.statistics.StatisticsPage
import com.example.comiexhibitionhelper.ui.pages.statistics.detail.StatisticsDetailPage
import com.example.comiexhibitionhelper.ui.pages.tickets.TicketsPage
import com.example.comiexhibitionhelper.ui.theme.ComiExhibitionHelperTheme

/**
 * The launcher activity: shows the app (ComiExhibitionHelperApp), handing it the application (for
 * the Bluetooth helper) and finish() (the Tickets page's double back press).
 */
class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // setContent installs the composition on this activity, so LocalViewModelStoreOwner inside it
    // resolves to the activity; the app later captures that as its global owner.
    setContent {
      // Logs the activity's lifecycle events.
      LifecycleEventListener { }
      ComiExhibitionHelperApp(appProvider = { application }, exitApp = { finish() })
    }
  }
}

//创建数据存储
val Context.dataStore: DataStore<Preferences> by preferencesDataStore("settings")

/** appProvider 参数，用于获取 Application */
@Composable
fun ComiExhibitionHelperApp(appProvider: () -> Application? = { null }, exitApp: () -> Unit = {}) {
  val context = LocalContext.current
  // The bottom bar and the NavHost use this one controller, and the bar reads its current back
  // stack entry to decide whether it is visible.
  val navController = rememberNavController()
  // Kept with rememberSaveable, so the chosen start route survives configuration changes. It
  // starts at Welcome, and both the Welcome callback and TicketsPage receive this same state
  // holder.
  val startRoute = rememberSaveable { mutableStateOf(Routes.Welcome.value) }

  // 全局设置,需要先初始化
  val settingsVM: SettingsVM = viewModel()
  
  // 收集版本号状态
  val version by settingsVM.version.collectAsState()
  
  // 获取全局 viewModelStoreOwner
  val globalViewModelStoreOwner =
    checkNotNull(LocalViewModelStoreOwner.current) {
      "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
  
  // 全局 snackbar
  val (snackbarContent, showSnackbar) = useSnackbar()
  
  // 使用 LaunchedEffect 执行异步初始化
  LaunchedEffect(Unit) {
    // 首次加载通过PreferencesManager读取数据
    val prefsManager = PreferencesManager(context)
    // 检查必需设置
    checkRequiredSettings(prefsManager)
    // 检查可选设置
    initOptionalSettings(context)
    // 检查数据库配置并尝试连接
    checkAndConnectLocalDatabase(context)
  }

  // 当版本为空时更新，并检查版本
  LaunchedEffect(version) {
    // This effect runs for each new version value. When the version is empty, it stores the
    // installed package's versionName, and a null versionName becomes the text "null" through
    // toString. Storing a value changes version, which restarts this effect, so on that path
    // checkVersion can run again on the restart.
    if (version.isEmpty()) {
      settingsVM.setVersion(
        context.packageManager.getPackageInfoCompat(context.packageName).versionName.toString()
      )
    }
    // This is reached on every run, not only after setVersion, so a non-empty version already held
    // in settings is also checked.
    settingsVM.checkVersion()
  }

  // 全局加载组件
  GlobalLoading()

  // Scaffold hands innerPadding to the content lambda, and AppUIContext is rebuilt with it on each
  // recomposition of that lambda.
  ComiExhibitionHelperTheme {
    // The bottom bar is hidden when the current destination's route string exactly matches one of
    // routesWithoutBottomBar. Any other route, or no entry yet, shows it.
    Scaffold(
      bottomBar = { // 底部动画
        val routesWithoutBottomBar = listOf(
          Routes.Welcome.value, Routes.BlueTooth.value, Routes.About.value
          , Routes.SnapshotDetail.value, Routes.StatisticsDetail.value, Routes.BlueToothPrinter.value
        )
        val currentRoute by navController.currentBackStackEntryAsState()
        AnimatedVisibility(
          !routesWithoutBottomBar.contains(currentRoute?.destination?.route),
          enter = fadeIn(),
          exit = fadeOut(),
        ) {
          // Example: after navigating to Routes.About.value, the list match hides the bar with a
          // fade-out. Returning to a route such as Routes.Goods.value fades it back in.
          BottomNav(navController)
        }
      },
      snackbarHost = {
        snackbarContent()
      },
    ) { innerPadding ->
      val appUIContext = AppUIContext(
        navController = navController,
        innerPadding = innerPadding,
        showSnackbar = showSnackbar,
        appProvider = appProvider
      )
      // 路由表
      NavHost(navController = navController, startDestination = startRoute.value) {
        composable(Routes.Welcome.value) {
          // Keyed on the state holder, remember keeps one lambda instance while startRoute is the
          // same object, so WelcomePage is not handed a new callback on each recomposition.
          val navigateToTickets = remember(startRoute) {
            {
              // This does not call navigate. It only changes the value passed to NavHost as
              // startDestination, and because the state is saveable, a recreated screen starts
              // from Tickets instead of Welcome.
              startRoute.value = Routes.Tickets.value
            }
          }
          // 导航到 Tickets 页面
          WelcomePage(appUIContext, navigateToTickets)
        }
        // Route strings here must match the Routes values in routesWithoutBottomBar, or the bottom
        // bar's visibility check no longer applies to that page.
        composable(Routes.Tickets.value) {
          // 提供全局 viewModelStoreOwner
          CompositionLocalProvider(
            LocalViewModelStoreOwner provides globalViewModelStoreOwner
          ) {
            // Tickets is the only page given startRoute and exitApp. MainActivity's exitApp
            // finishes the activity, while the parameter's default does nothing.
            TicketsPage(appUIContext, startRoute, exitApp)
          }
        }
        // Each destination overrides LocalViewModelStoreOwner with the app-level owner. Without
        // that override, viewModel() inside a destination would be scoped to its NavBackStackEntry
        // and cleared when the entry is popped.
        composable(Routes.Statistics.value) {
          CompositionLocalProvider(
            LocalViewModelStoreOwner provides globalViewModelStoreOwner
          ) {
            StatisticsPage(appUIContext)
          }
        }
        // The detail page shares the owner with StatisticsPage, so a default viewModel() call for
        // the same type in both pages returns the same instance.
        composable(Routes.StatisticsDetail.value) {
          CompositionLocalProvider(
            LocalViewModelStoreOwner provides globalViewModelStoreOwner
          ) {
            StatisticsDetailPage(appUIContext)
          }
        }
        composable(Routes.Snapshot.value) {
          CompositionLocalProvider(
            LocalViewModelStoreOwner provides globalViewModelStoreOwner
          ) {
            SnapshotPage(appUIContext)
          }
        }
        composable(Routes.SnapshotDetail.value) {
          CompositionLocalProvider(
            LocalViewModelStoreOwner provides globalViewModelStoreOwner
          ) {
            SnapshotDetailPage(appUIContext)
          }
        }
        composable(Routes.Goods.value) {
          CompositionLocalProvider(
            LocalViewModelStoreOwner provides globalViewModelStoreOwner
          ) {
            GoodsPage(appUIContext)
          }
        }
        composable(Routes.Settings.value) {
          CompositionLocalProvider(
            LocalViewModelStoreOwner provides globalViewModelStoreOwner
          ) {
            SettingsPage(appUIContext)
          }
        }
        composable(Routes.About.value) {
          CompositionLocalProvider(
            LocalViewModelStoreOwner provides globalViewModelStoreOwner
          ) {
            AboutPage(appUIContext)
          }
        }
        composable(Routes.BlueTooth.value) {
          CompositionLocalProvider(
            LocalViewModelStoreOwner provides globalViewModelStoreOwner
          ) {
            BlueToothPage(appUIContext)
          }
        }
        // Like BlueTooth, this route is listed in routesWithoutBottomBar, so the bar stays hidden
        // while it is current.
        composable(Routes.BlueToothPrinter.value) {
          CompositionLocalProvider(
            LocalViewModelStoreOwner provides globalViewModelStoreOwner
          ) {
            BlueToothPrinterPage(appUIContext)
          }
        }
      }
    }
  }
}
