/*
 * Returns a click handler that runs cb once the Bluetooth permissions for this Android version are
 * held. If they are not, it asks for them first. cb runs after the request only if every requested
 * permission was granted; otherwise a warning is logged and nothing else happens.
 */
package com.example.comiexhibitionhelper.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun requestPrinterPermissions( cb: () -> Unit) : () -> Unit {
    // Before Android 12 (S) the BLUETOOTH and BLUETOOTH_ADMIN pair is requested; from S on,
    // BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
    val permissions: Array<String> = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        )
    } else {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
    }
    val context = LocalContext.current

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { grantResults ->
            val granted = grantResults.entries.all {
                // An empty result map counts as granted, because all() is true when there are no
                // entries.
                it.value == true
            }
            if (granted) {
                cb()
            } else {
                Log.w("qr", "蓝牙相关权限获取失败")
            }
        }
    )


    // Only the first permission of each pair is checked here; if it is held, cb runs at once
    // without a request.
    val onClick: () -> Unit = {
        if (ContextCompat.checkSelfPermission(
                context,
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    Manifest.permission.BLUETOOTH
                } else {
                    Manifest.permission.BLUETOOTH_SCAN
                }
            ) == PackageManager.PERMISSION_GRANTED) {
            cb()
        } else {
            launcher.launch(permissions)
        }
    }
    return onClick
}
