/*
 * Obtains the update APK, from the cached file if there is one or else by downloading it, stores
 * it through the settings view model, and starts the system installer on it via a FileProvider
 * content URI. Download progress reaches the view model through DownloadProgressListener.
 */
package com.example.comiexhibitionhelper.ui.pages

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import com.drake.net.internal.NetDeferred
import com.example.comiexhibitionhelper.data.model.SettingsVM
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

suspend fun CoroutineScope.downloadAndInstall(settingsVM: SettingsVM, context: Context, fileCache: State<File?>, downloadUrl: State<String>) {
    // saveFileToCache runs on both paths, so a cached file is saved again.
    val latestApkFile = fileCache.value ?: downloadUrl.value.let { url ->
        NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
            fetchFile<File>(
                url,
                null
            ) {
                setDownloadFileName("doujin-ledger-latest-release.apk")
                addDownloadListener(DownloadProgressListener(settingsVM))
                removeHeader("Authorization")
            }
        }).await()
    }.also { settingsVM.saveFileToCache(it) }

    val promptInstall = Intent(Intent.ACTION_VIEW)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val apkUri =
        FileProvider.getUriForFile(
            context,
            context.packageName + ".FileProvider",
            latestApkFile!!
        )
    promptInstall.addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    )
        .setDataAndType(apkUri, "application/vnd.android.package-archive")

    // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
    context.startActivity(promptInstall)
}
