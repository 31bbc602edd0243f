/*
 * Shows a sync icon button that opens a menu with a WiFi option and a Bluetooth option, and gates
 * the Bluetooth path on runtime permissions. Tapping the button sets local menu state. The WiFi
 * item simply closes the menu and calls its callback. The Bluetooth item reads two permission
 * flags computed when the composable first runs: if both are held, it syncs at once; otherwise it
 * asks only for the missing permissions. The launcher result then routes to either the sync
 * callback or the permission-request callback, so each Bluetooth tap reaches exactly one of those
 * two callbacks.
 */
package com.example.comiexhibitionhelper.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * 同步功能的下拉菜单组件
 * 包含WiFi和蓝牙连接选项，并处理蓝牙权限请求
 *
 * @param onWiFiSync WiFi同步按钮点击回调
 * @param onBluetoothSync 蓝牙同步按钮点击回调（当已有权限时执行）
 * @param onBluetoothPermissionRequest 蓝牙连接权限申请回调
 */
@Composable
fun SyncDropdownMenu(
    onWiFiSync: () -> Unit,
    onBluetoothSync: () -> Unit,
    onBluetoothPermissionRequest: () -> Unit
) {
    // 控制下拉菜单显示状态
    var showMenu by remember { mutableStateOf(false) }
    // The same context serves the cached permission checks below and the fallback check inside the
    // launcher callback.
    val context = LocalContext.current

    // 权限申请启动器
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // The result map holds only the permissions that were requested; one granted before the
        // request is missing from it, so a missing key is checked against the current grant.
        val granted = { permission: String ->
            permissions[permission] ?: (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
        }
        // 根据系统版本检查所需的蓝牙权限
        val hasBluetoothPermission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Below API 31 the legacy BLUETOOTH permission is the one checked; it is granted at
            // install, so it normally comes back true through the fallback.
            granted(Manifest.permission.BLUETOOTH)
        } else {
            // From API 31 on, BLUETOOTH_CONNECT is a runtime permission and must appear granted
            // either in the result map or in the current grant state.
            granted(Manifest.permission.BLUETOOTH_CONNECT)
        }

        // 位置权限是所有版本都需要的
        val hasLocationPermission = granted(Manifest.permission.ACCESS_FINE_LOCATION)

        // 当所有需要的权限都已授予时才执行同步操作
        if (hasBluetoothPermission && hasLocationPermission) {
            // This is the same callback the menu item calls when permissions were already held, so
            // the caller sees one outcome either way.
            onBluetoothSync()
        } else {
            // 否则触发权限申请回调
            onBluetoothPermissionRequest()
        }
    }

    /**
     * 检查是否已有蓝牙连接权限
     * 根据系统版本检查不同权限
     */
    val bluetoothPermissionState = remember {
        // remember has no keys, so this check runs once per composition lifetime; a later grant
        // reaches the sync path only through the launcher result.
        ContextCompat.checkSelfPermission(
            context,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Manifest.permission.BLUETOOTH
            } else {
                Manifest.permission.BLUETOOTH_CONNECT
            }
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 检查是否已有位置权限
     * 蓝牙连接在所有版本上都需要位置权限
     */
    val locationPermissionState = remember {
        // Also cached once. Together with the flag above, it decides both whether to launch the
        // request and which permissions go into it.
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    // The Box gives the DropdownMenu an anchor, so the menu opens at the sync button.
    Box {
        // 同步按钮区域，添加提示
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
                spacingBetweenTooltipAndAnchor = (-70).dp
            ),
            tooltip = {
                PlainTooltip {
                    Text("还在开发中")
                }
            },
            state = rememberTooltipState()
        ) {
            // 下拉菜单触发按钮
            IconButton(
                onClick = { showMenu = true }
            ) {
                // 设置图标
                Icon(
                    imageVector = Icons.Default.Sync,
                    contentDescription = "同步",
                    tint = Color.Gray
                )
            }
        }

        // 下拉菜单内容
        DropdownMenu(
            expanded = showMenu,
            onDismissRequest = { showMenu = false }
        ) {
            // WiFi连接选项
            DropdownMenuItem(
                text = { Text("WiFi连接") },
                onClick = {
                    showMenu = false
                    onWiFiSync()
                }
            )

            // 蓝牙连接选项
            DropdownMenuItem(
                text = { Text("蓝牙连接") },
                onClick = {
                    showMenu = false
                    // 检查是否已有所需权限
                    if (bluetoothPermissionState && locationPermissionState) {
                        // 如果已有权限，直接执行同步
                        onBluetoothSync()
                    } else {
                        // 否则申请所需权限
                        val permissions = mutableListOf<String>()

                        // 根据系统版本添加所需权限
                        if (!bluetoothPermissionState) {
                            // Only missing permissions are requested. For example, if Bluetooth is
                            // held but location is not, the array holds just ACCESS_FINE_LOCATION.
                            // The result map then lacks the Bluetooth key, and granted() falls
                            // back to checkSelfPermission for it.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                permissions.add(Manifest.permission.BLUETOOTH)
                            } else {
                                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
                            }
                        }

                        // 添加位置权限
                        if (!locationPermissionState) {
                            // The list is never empty here, because this branch runs only when at
                            // least one of the two flags is false.
                            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                        }

                        // 启动权限申请
                        permissionLauncher.launch(permissions.toTypedArray())
                    }
                }
            )
        }
    }
}
