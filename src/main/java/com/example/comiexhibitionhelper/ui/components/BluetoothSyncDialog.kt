/*
 * Compose UI for Bluetooth sync. It reads all of its sync state from BluetoothSyncVM as collected
 * flows and sends each button press straight back to the view model. Only the selected device and
 * the last permission-check text are local state. The view model is initialised and given its
 * completion and toast callbacks once per instance, before any user action. Two optional dialogs
 * stack on the main one, for the permission report and for an incoming sync request, and each
 * shows while its state is non-null.
 */
package com.example.comiexhibitionhelper.ui.components

import android.widget.Toast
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.BluetoothSyncDevice
import com.example.comiexhibitionhelper.service.ConnectionStatus
import com.example.comiexhibitionhelper.service.SyncStatus

/**
 * 蓝牙同步对话框：权限状态、启动/停止服务、发现的设备、连接（失败后可重试）、把商品同步到选中的设备；
 * 收到其他设备的同步请求时弹出确认对话框。
 */
@Composable
fun BluetoothSyncDialog(
    syncViewModel: BluetoothSyncVM,
    goodsModel: GoodsModel,
    ticketsModel: TicketsModel,
    goodsToSync: List<Good>,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current

    // Keyed on the view model, so the init call and callback registration run once per instance.
    // They run again only when a different view model is passed, and later recompositions never
    // repeat them.
    LaunchedEffect(syncViewModel) {
        syncViewModel.initBluetoothSyncService(context)
        // 收到的商品写入后刷新商品和标签列表
        syncViewModel.setOnSyncCompleted {
            goodsModel.getGoodList()
            ticketsModel.getTagList()
        }
        // View-model messages become short toasts, using the context captured when the effect ran.
        syncViewModel.setOnShowToast { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // Each flow is collected into Compose state, so any emission recomposes the parts of the
    // dialog that read it.
    val syncStatus by syncViewModel.syncStatus.collectAsState()
    val connectionStatus by syncViewModel.connectionStatus.collectAsState()
    val devices by syncViewModel.discoveredDevices.collectAsState()
    val syncProgress by syncViewModel.syncProgress.collectAsState()
    val syncMessage by syncViewModel.syncMessage.collectAsState()
    val isSyncCancellable by syncViewModel.isSyncCancellable.collectAsState()
    val syncConfirmation by syncViewModel.syncConfirmation.collectAsState()
    val syncSuccessMessage by syncViewModel.syncSuccessMessage.collectAsState()

    // Selection lives only in this composable. It survives recomposition but starts again at null
    // whenever the dialog leaves and re-enters composition.
    val selectedDevice = remember { mutableStateOf<BluetoothSyncDevice?>(null) }
    // Non-null holds the text of the last permission check and shows the permission dialog;
    // setting it back to null closes that dialog.
    val permissionStatus = remember { mutableStateOf<String?>(null) }
    // Every status except Idle and Error counts as running. Starting, Stopping and Discovering
    // therefore already show the stop and rescan buttons and can enable the sync button.
    val serviceRunning = syncStatus !is SyncStatus.Idle && syncStatus !is SyncStatus.Error

    // The sync button needs a running service, a selected device, at least one good and no
    // cancellable sync in progress. For example, with 3 goods and a device picked it stays
    // disabled until the status leaves Idle.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = titleText,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("状态: ${syncStatusText(syncStatus)}", style = MaterialTheme.typography.bodyMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (serviceRunning) {
                        OutlinedButton(
                            onClick = { syncViewModel.stopSyncService() },
                            contentPadding = PaddingValues(horizontal = 8.dp),
                            content = stopButtonContent
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // 重新扫描设备
                        OutlinedButton(
                            onClick = { syncViewModel.startDeviceDiscovery() },
                            contentPadding = PaddingValues(horizontal = 8.dp),
                            content = retryButtonContent
                        )
                    } else {
                        Button(
                            onClick = { syncViewModel.startSyncService() },
                            contentPadding = PaddingValues(horizontal = 8.dp),
                            content = startButtonContent
                        )
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    // The check's result string goes into permissionStatus, which opens the
                    // permission dialog below on the next recomposition.
                    OutlinedButton(
                        onClick = { permissionStatus.value = syncViewModel.checkBluetoothPermissions() },
                        contentPadding = PaddingValues(horizontal = 8.dp),
                        content = permissionStatusButtonContent
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "连接: ${connectionStatusText(connectionStatus)}",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f)
                    )
                    // 连接失败或断开后重试连接选中的设备
                    val device = selectedDevice.value
                    // The retry icon appears only after a device has been picked and the link is
                    // Disconnected. Connecting, Connected and Transferring hide it.
                    if (device != null && connectionStatus == ConnectionStatus.Disconnected) {
                        IconButton(onClick = { syncViewModel.connectToDevice(device) }, content = retryConnectionIcon)
                    }
                }

                if (syncMessage.isNotEmpty()) {
                    Text(syncMessage, style = MaterialTheme.typography.bodySmall)
                }
                // At exactly 0 the bar is hidden, so it only appears once the view model reports
                // progress above zero.
                if (syncProgress > 0f) {
                    LinearProgressIndicator(progress = { syncProgress }, modifier = Modifier.fillMaxWidth())
                }
                // While a sync can be interrupted, this button shows and the sync button is
                // disabled, so a second sync cannot be started on top.
                if (isSyncCancellable) {
                    TextButton(onClick = { syncViewModel.cancelSync() }) { Text("中断同步") }
                }
                if (syncSuccessMessage.isNotEmpty()) {
                    Text(syncSuccessMessage, color = MaterialTheme.colorScheme.primary)
                }

                Text("发现的设备 (${devices.size})")
                // The max height bounds the lazy list, which is required because it sits inside a
                // verticalScroll column. With an unbounded height there, Compose throws at
                // measurement.
                LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                    // Keys come from device addresses, so each address must appear only once,
                    // because LazyColumn rejects duplicate keys. Stable keys also let rows keep
                    // their identity when the list reorders.
                    items(
                        count = devices.size,
                        key = ItemKeyFunction({ (it as BluetoothSyncDevice).address }, devices),
                        contentType = ItemContentTypeFunction(NullItemFunction, devices),
                        itemContent = { index -> BluetoothDeviceItemContent(devices, syncViewModel, selectedDevice)(this, index) }
                    )
                }

                // The device name is appended only after a selection. For example, 5 goods and no
                // selection show just the count.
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
                content = syncButtonContent
            )
        },
        dismissButton = {
            TextButton(
                onClick = {
                    syncViewModel.clearSyncSuccessMessage()
                    onDismiss()
                },
                content = cancelTextButtonContent
            )
        }
    )

    // 权限状态
    permissionStatus.value?.let { status ->
        AlertDialog(
            onDismissRequest = { permissionStatus.value = null },
            title = permissionStatusTitle,
            text = { Text(status) },
            confirmButton = {
                TextButton(onClick = { permissionStatus.value = null }, content = confirmTextButtonContent)
            }
        )
    }

    // 收到同步请求时确认
    syncConfirmation?.let {
        // Clearing the confirmation in the view model sets the flow back to null, which removes
        // this dialog on the next emission.
        SyncConfirmationDialog(
            syncConfirmation = it,
            onDismiss = { syncViewModel.clearSyncConfirmation() }
        )
    }
}

// 蓝牙设备列表中的一行：名称、地址和连接按钮
@Composable
fun BluetoothDeviceItem(
    device: BluetoothSyncDevice,
    isSelected: Boolean,
    onItemSelected: () -> Unit,
    onConnectClick: () -> Unit
) {
    // Tapping anywhere on the card only selects it. The selected card uses the primary container
    // colour and the others use surface variant.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clickable(onClick = onItemSelected),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the text column the width left after the button, so long names stay
            // clear of the button.
            Column(modifier = Modifier.weight(1f)) {
                Text(device.name, style = MaterialTheme.typography.bodyMedium)
                Text(device.address, style = MaterialTheme.typography.bodySmall)
            }
            // The button runs the select callback and then the connect callback, so selection is
            // updated before the connection attempt starts.
            OutlinedButton(
                onClick = {
                    onItemSelected()
                    onConnectClick()
                },
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text("连接", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
