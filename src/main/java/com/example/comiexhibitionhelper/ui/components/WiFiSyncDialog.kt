/*
 * Compose UI for WiFi sync, following the same pattern as the Bluetooth dialog. All sync state
 * comes from WiFiSyncVM flows, actions go straight to the view model, and only the selected device
 * is local. A device can be picked from scan results or built from a manually typed address and
 * port, and those text fields are controlled by view-model state. The file also holds the
 * status-to-label functions that both sync dialogs use, and the card for one WiFi device row.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.data.model.WiFiSyncVM
import com.example.comiexhibitionhelper.service.ConnectionStatus
import com.example.comiexhibitionhelper.service.SyncDevice
import com.example.comiexhibitionhelper.service.SyncStatus

// 同步状态的显示文字（WiFi与蓝牙同步对话框共用）
internal fun syncStatusText(status: SyncStatus): String = when (status) {
    // The when lists each SyncStatus case with no else, so adding a status forces a new label
    // here. Error is matched by type because it carries a message, shown after the prefix.
    SyncStatus.Idle -> "未启动"
    SyncStatus.Starting -> "启动中"
    SyncStatus.Running -> "运行中"
    SyncStatus.Stopping -> "停止中"
    SyncStatus.Discovering -> "正在寻找设备"
    SyncStatus.Connected -> "已连接"
    SyncStatus.Syncing -> "同步中"
    is SyncStatus.Error -> "错误: ${status.message}"
}

/**
 * This when covers the four ConnectionStatus values with no else branch, so a new value must get a
 * label here before the code compiles.
 */
internal fun connectionStatusText(status: ConnectionStatus): String = when (status) {
    ConnectionStatus.Disconnected -> "未连接"
    ConnectionStatus.Connecting -> "连接中"
    ConnectionStatus.Connected -> "已连接"
    ConnectionStatus.Transferring -> "传输中"
}

/**
 * WiFi同步对话框：启动/停止本机服务，扫描或手动输入地址连接设备，把商品同步到选中的设备；
 * 收到其他设备的同步请求时弹出确认对话框。
 */
@Composable
fun WiFiSyncDialog(
    syncViewModel: WiFiSyncVM,
    goodsModel: GoodsModel,
    ticketsModel: TicketsModel,
    goodsToSync: List<Good>,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // All fixed slot contents of this dialog, such as the title, the field labels and the button
    // contents, are read from this one holder.
    val labels = ComposableSingletons.WiFiSyncDialogLabels

    // Runs once per view model instance. Unlike the Bluetooth dialog, it registers no toast
    // callback.
    LaunchedEffect(syncViewModel) {
        syncViewModel.initWiFiSyncService(context)
        // 收到的商品写入后刷新商品和标签列表
        syncViewModel.setOnSyncCompleted {
            goodsModel.getGoodList()
            ticketsModel.getTagList()
        }
    }

    val syncStatus by syncViewModel.syncStatus.collectAsState()
    val connectionStatus by syncViewModel.connectionStatus.collectAsState()
    val devices by syncViewModel.discoveredDevices.collectAsState()
    val syncProgress by syncViewModel.syncProgress.collectAsState()
    val syncMessage by syncViewModel.syncMessage.collectAsState()
    val isSyncCancellable by syncViewModel.isSyncCancellable.collectAsState()
    // The address and port fields are controlled: they show these values, and an edit takes effect
    // only once the view model emits it back.
    val manualIpAddress by syncViewModel.manualIpAddress.collectAsState()
    val manualPort by syncViewModel.manualPort.collectAsState()
    val syncConfirmation by syncViewModel.syncConfirmation.collectAsState()
    val syncSuccessMessage by syncViewModel.syncSuccessMessage.collectAsState()

    // Holds either a scanned device or one built from the manual fields. Because it is local, it
    // resets to null when the dialog leaves composition.
    val selectedDevice = remember { mutableStateOf<SyncDevice?>(null) }
    // Same rule as the Bluetooth dialog: only Idle and Error count as stopped.
    val serviceRunning = syncStatus !is SyncStatus.Idle && syncStatus !is SyncStatus.Error

    AlertDialog(
        onDismissRequest = onDismiss,
        // 不用平台默认宽度：窗口按默认宽度试量时内容放不下，会不停重新布局
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = labels.titleContent,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The status texts take the remaining width, so the start or stop button stays at
                // the end of the row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("状态: ${syncStatusText(syncStatus)}", style = MaterialTheme.typography.bodyMedium)
                        Text("连接: ${connectionStatusText(connectionStatus)}", style = MaterialTheme.typography.bodySmall)
                    }
                    if (serviceRunning) {
                        OutlinedButton(
                            onClick = { syncViewModel.stopSyncService() },
                            contentPadding = PaddingValues(horizontal = 12.dp),
                            content = labels.stopButtonContent
                        )
                    } else {
                        Button(
                            onClick = { syncViewModel.startSyncService() },
                            contentPadding = PaddingValues(horizontal = 12.dp),
                            content = labels.startButtonContent
                        )
                    }
                }

                if (syncMessage.isNotEmpty()) {
                    Text(syncMessage, style = MaterialTheme.typography.bodySmall)
                }
                // Hidden at exactly 0 and shown for any positive progress value.
                if (syncProgress > 0f) {
                    LinearProgressIndicator(progress = { syncProgress }, modifier = Modifier.fillMaxWidth())
                }
                // A cancellable sync also disables the sync button below.
                if (isSyncCancellable) {
                    TextButton(onClick = { syncViewModel.cancelSync() }) { Text("中断同步") }
                }
                if (syncSuccessMessage.isNotEmpty()) {
                    Text(syncSuccessMessage, color = MaterialTheme.colorScheme.primary)
                }

                // 手动输入地址连接
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Input is trimmed before it reaches the view model, so spaces at either end
                    // can never be typed into the address.
                    OutlinedTextField(
                        value = manualIpAddress,
                        onValueChange = { syncViewModel.updateManualIpAddress(it.trim()) },
                        label = labels.ipAddressLabel,
                        placeholder = labels.ipAddressPlaceholder,
                        singleLine = true,
                        modifier = Modifier.weight(2f)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Only text that toIntOrNull accepts updates the port. Anything else,
                    // including an empty field, is dropped and the field keeps showing the last
                    // port. For example, deleting one digit of 8080 gives 808, but deleting the
                    // only digit of 8 leaves 8 on screen.
                    OutlinedTextField(
                        value = manualPort.toString(),
                        onValueChange = { value -> value.toIntOrNull()?.let { syncViewModel.updateManualPort(it) } },
                        label = labels.portLabel,
                        placeholder = labels.portPlaceholder,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f)
                    )
                }
                // The manual device uses the typed address as its name. It becomes the selection
                // before connecting, so the sync button targets it. The button is enabled only
                // when the service runs and the address is not empty; the address format is not
                // checked here.
                Button(
                    onClick = {
                        val device = SyncDevice(name = manualIpAddress, ipAddress = manualIpAddress, port = manualPort)
                        selectedDevice.value = device
                        syncViewModel.connectToDevice(device)
                    },
                    enabled = serviceRunning && manualIpAddress.isNotEmpty(),
                    content = labels.connectButtonContent
                )

                // 发现的设备
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("发现的设备 (${devices.size})", modifier = Modifier.weight(1f))
                    // Scanning is available only while the service counts as running.
                    OutlinedButton(
                        onClick = { syncViewModel.scanDevices() },
                        enabled = serviceRunning,
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        content = labels.scanButtonContent
                    )
                }
                // A bounded height is required because the list sits inside a verticalScroll
                // column, where an unbounded lazy list makes Compose throw at measurement.
                LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                    // Keys combine address and port, so one host listening on two ports gives two
                    // distinct rows. Each address and port pair must appear only once, because
                    // LazyColumn rejects duplicate keys.
                    items(
                        count = devices.size,
                        key = ItemKeyAt({ "${it.ipAddress}:${it.port}" }, devices),
                        contentType = ContentTypeAt(NullContentType, devices),
                        itemContent = { index -> WiFiDeviceItemContent(devices, syncViewModel, selectedDevice)(this, index) }
                    )
                }

                // Names the target only after a device is selected. A manual device shows its
                // typed address as the name.
                Text(
                    "将同步 ${goodsToSync.size} 个商品" + (selectedDevice.value?.let { " 到 ${it.name}" } ?: ""),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { selectedDevice.value?.let { syncViewModel.syncGoodsToDevice(it, goodsToSync) } },
                enabled = serviceRunning && selectedDevice.value != null && goodsToSync.isNotEmpty() && !isSyncCancellable,
                content = labels.syncButtonContent
            )
        },
        dismissButton = {
            TextButton(
                onClick = {
                    syncViewModel.clearSyncSuccessMessage()
                    onDismiss()
                },
                content = labels.cancelButtonContent
            )
        }
    )

    // 收到同步请求时确认
    syncConfirmation?.let {
        // Clearing the confirmation in the view model sets the flow to null, which removes this
        // dialog on the following emission.
        SyncConfirmationDialog(
            syncConfirmation = it,
            onDismiss = { syncViewModel.clearSyncConfirmation() }
        )
    }
}

// WiFi设备列表中的一行：名称、地址和连接按钮
@Composable
fun DeviceItem(
    device: SyncDevice,
    isSelected: Boolean,
    onDeviceClick: () -> Unit,
    onConnectClick: () -> Unit
) {
    // Tapping the card only selects it, and the highlight colour marks the selected device.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clickable(onClick = onDeviceClick),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(device.name, style = MaterialTheme.typography.bodyMedium)
                // Shows the address and port together, the same pair the list uses as its key.
                Text("${device.ipAddress}:${device.port}", style = MaterialTheme.typography.bodySmall)
            }
            // The button selects the row first and then connects, so the row is selected before
            // the connection attempt begins.
            OutlinedButton(
                onClick = {
                    onDeviceClick()
                    onConnectClick()
                },
                contentPadding = PaddingValues(horizontal = 8.dp),
                content = ComposableSingletons.WiFiSyncDialogLabels.deviceConnectButtonContent
            )
        }
    }
}
