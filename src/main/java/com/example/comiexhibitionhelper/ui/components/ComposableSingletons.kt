package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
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
 * Shared composable lambdas used by the WiFi sync dialog.
 */
object ComposableSingletons {

  /**
   * Each value is a lambda stored once in a val, so every caller gets the same instance across
   * recompositions instead of a new one each time. The values typed with a RowScope receiver can
   * only be called inside a Row scope, such as a Button's content slot; titleContent and the field
   * labels and placeholders take no receiver and fit label, placeholder or title slots. The icon's
   * contentDescription is read by accessibility services, so changing a button's text should
   * change it too. The "8080" and IP strings are only placeholder hints shown in empty fields and
   * do not set any value. Icons are 16.dp with a 4.dp spacer, except the sync button, which keeps
   * the Icon's default size, and the device connect button, which uses 14.dp and 2.dp to stay
   * compact in a device row. The sync, cancel, connect and title texts keep the surrounding text
   * style, while start, stop, scan and the device connect button use bodySmall.
   */
  object WiFiSyncDialogLabels {

    /**
     * Content of the "sync to device" button.
     */
    internal val syncButtonContent: @Composable RowScope.() -> Unit = {
          Icon(
            imageVector = Icons.Default.Sync,
            contentDescription = "同步",
          )
          Spacer(modifier = Modifier.width(4.dp))
          Text(text = "同步到设备")
        }

    /**
     * Content of the cancel button.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
          Text(text = "取消")
        }

    /**
     * Dialog title.
     */
    internal val titleContent: @Composable () -> Unit = {
          Text(
            text = "WiFi同步",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
          )
        }

    /**
     * Content of the button that starts the server.
     */
    internal val startButtonContent: @Composable RowScope.() -> Unit = {
          Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "启动",
            modifier = Modifier
              .size(16.dp)
          )
          Spacer(modifier = Modifier.width(4.dp))
          Text(text = "启动", style = MaterialTheme.typography.bodySmall)
        }

    /**
     * Content of the button that stops the server.
     */
    internal val stopButtonContent: @Composable RowScope.() -> Unit = {
          Icon(
            imageVector = Icons.Default.Stop,
            contentDescription = "停止",
            modifier = Modifier
              .size(16.dp)
          )
          Spacer(modifier = Modifier.width(4.dp))
          Text(text = "停止", style = MaterialTheme.typography.bodySmall)
        }

    /**
     * Label of the IP address field.
     */
    internal val ipAddressLabel: @Composable () -> Unit = {
          Text(text = "IP地址")
        }

    /**
     * Placeholder of the IP address field.
     */
    internal val ipAddressPlaceholder: @Composable () -> Unit = {
          Text(text = "例如: 192.168.1.100")
        }

    /**
     * Label of the port field.
     */
    internal val portLabel: @Composable () -> Unit = {
          Text(text = "端口")
        }

    /**
     * Placeholder of the port field.
     */
    internal val portPlaceholder: @Composable () -> Unit = {
          Text(text = "8080")
        }

    /**
     * Content of the manual connect button.
     */
    internal val connectButtonContent: @Composable RowScope.() -> Unit = {
          Icon(
            imageVector = Icons.Default.Link,
            contentDescription = "连接",
            modifier = Modifier
              .size(16.dp)
          )
          Spacer(modifier = Modifier.width(4.dp))
          Text(text = "连接")
        }

    /**
     * Content of the scan button.
     */
    internal val scanButtonContent: @Composable RowScope.() -> Unit = {
          Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "扫描",
            modifier = Modifier
              .size(16.dp)
          )
          Spacer(modifier = Modifier.width(4.dp))
          Text(text = "扫描", style = MaterialTheme.typography.bodySmall)
        }

    /**
     * Content of the compact connect button shown for a discovered device.
     */
    internal val deviceConnectButtonContent: @Composable RowScope.() -> Unit = {
          Icon(
            imageVector = Icons.Default.Link,
            contentDescription = "连接",
            modifier = Modifier
              .size(14.dp)
          )
          Spacer(modifier = Modifier.width(2.dp))
          Text(text = "连接", style = MaterialTheme.typography.bodySmall)
        }
  }
}
