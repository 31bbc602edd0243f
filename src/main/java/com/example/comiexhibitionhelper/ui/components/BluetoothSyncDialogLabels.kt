/*
 * Holds fixed composable contents for a Bluetooth sync dialog and a permission-status view: button
 * rows, titles and one icon. The RowScope lambdas fit button content slots, and the plain () ->
 * Unit ones fit title or icon slots.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Full-size icon with no size modifier, then a 4.dp gap; the label uses the default text style,
 * unlike the compact buttons below.
 */
val syncButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Sync,"同步")
    Spacer(modifier = Modifier.width(4.dp))
    Text("同步到设备")
}

/**
 * Text only, with no icon or spacer.
 */
val cancelTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * Bold headlineSmall, the same styling as permissionStatusTitle, so change both together to keep
 * the titles matching.
 */
val titleText: @Composable () -> Unit = {
    Text(
        "蓝牙同步",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall
    )
}

/**
 * Compact layout shared by the start, stop, retry and permission-status contents: a 16.dp icon, a
 * 4.dp spacer and bodySmall text, with contentDescription repeating the visible label.
 */
val startButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.PlayArrow,
        contentDescription = "启动",
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("启动", style = MaterialTheme.typography.bodySmall)
}

val stopButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Stop,
        contentDescription = "停止",
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("停止", style = MaterialTheme.typography.bodySmall)
}

/**
 * Uses the same Refresh icon as retryConnectionIcon, but at 16.dp and without a tint.
 */
val retryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Refresh,
        contentDescription = "重试",
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("重试", style = MaterialTheme.typography.bodySmall)
}

val permissionStatusButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Info,
        contentDescription = "权限状态",
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("权限状态", style = MaterialTheme.typography.bodySmall)
}

val confirmTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("确定")
}

val permissionStatusTitle: @Composable () -> Unit = {
    Text(
        "蓝牙权限状态",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall
    )
}

/**
 * Standalone 20.dp icon tinted with the theme's primary colour; it has no RowScope receiver, so it
 * fits an icon slot rather than a button row.
 */
val retryConnectionIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Refresh,
        contentDescription = "重试连接",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
