package com.example.comiexhibitionhelper.ui.pages

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.SettingsVM
import com.example.comiexhibitionhelper.ui.components.LoadingButton
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

/**
 * getPackageInfo with the flags form each Android version takes: from Android 13 on as
 * PackageInfoFlags, before that as an Int.
 */
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    // PackageInfoFlags takes a Long, so the Int flags are widened, e.g. 0 becomes 0L.
    getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
  } else {
    // The Int overload is deprecated from Android 13, but it is the only one below that level.
    @Suppress("DEPRECATION")
    getPackageInfo(packageName, flags)
  }

/**
 * The running and the latest version, read from SettingsVM (the app shell fills them on start).
 * When a newer one exists it can be downloaded, with its progress shown, and handed to the
 * installer; a download already made is installed again without downloading.
 */
@Composable
fun AboutPage(context: AppUIContext = AppUIContext(rememberNavController(), PaddingValues())) {
  val ctx = LocalContext.current
  val vm = viewModel<SettingsVM>()
  val version by vm.version.collectAsState()
  val latestVersion by vm.latestVersion.collectAsState()
  val newVersion by vm.newVersion.collectAsState()
  val progress by vm.apkDownloadProgress.collectAsState()
  // These two are kept as State objects rather than delegated values, so downloadAndInstall gets
  // the State and can read what it holds when it runs, not what it held at the click.
  val fileCache = vm.fileCache.collectAsState()
  val downloadUrl = vm.downloadUrl.collectAsState()

  Scaffold(topBar = { TopAppBar(title = { Text("关于") }, modifier = Modifier.shadow(6.dp)) }) { pdv ->
    Column(
      modifier = Modifier.fillMaxSize().padding(pdv).padding(horizontal = 24.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Row(modifier = Modifier.fillMaxWidth().height(60.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("当前版本: $version")
      }
      HorizontalDivider()
      Row(modifier = Modifier.fillMaxWidth().height(60.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("最新版本: $latestVersion", modifier = Modifier.padding(end = 8.dp))
        if (newVersion) Badge { Text("新") }
      }
      HorizontalDivider()
      Spacer(Modifier.padding(top = 12.dp))
      // Enabled only when a newer version exists. Any exception from downloadAndInstall ends up in
      // catch and is shown as an error snackbar, using the fallback text when the exception has no
      // message.
      LoadingButton("下载并安装", enabled = newVersion, onClick = {
        scope {
          downloadAndInstall(vm, ctx, fileCache, downloadUrl)
        }.catch {
          context.useMessage(UseMessageParams(it.message ?: "下载失败", type = SnackbarType.Error))
        }
      })
      // Shown while a download runs or after it, as the share of the file received so far.
      if (progress > 0f) {
        LinearProgressIndicator(
          progress = { progress },
          modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
        )
      }
    }
  }
}
