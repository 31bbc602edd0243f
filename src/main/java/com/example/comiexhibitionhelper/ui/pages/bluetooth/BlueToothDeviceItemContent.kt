/*
 * Renders one row of a lazy list of scanned BLE devices, taking the device at index from items. It
 * reads shared Compose state. connectDeviceList decides whether the device counts as connected,
 * and connectedMap holds a ConnectState for each address. testTextMap and gattMap are handed to
 * the handlers built by connectDeviceClick and connectTestClick. Clicking the row runs one handler
 * and clicking the trailing text runs the other. Supporting text appears only for connected
 * devices.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import android.bluetooth.BluetoothGatt

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bhm.ble.device.BleDevice
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice
import com.example.comiexhibitionhelper.service.smartTheme

@Composable
fun LazyItemScope.BlueToothDeviceItemContent (
    index:Int,
    items:List<BleDevice>,
    connectedMap: SnapshotStateMap<String,ConnectState>,
    connectDeviceList: State<List<BlueToothDevice>>,
    blueToothVM: BlueToothVM,
    testTextMap: SnapshotStateMap<String, String>,
    gattMap: State<SnapshotStateMap<String, BluetoothGatt>>,
){
    val item = items[index]
    // Connection is judged by matching addresses in connectDeviceList, not by the entry in
    // connectedMap.
    val connected = connectDeviceList.value.any { it.address == item.deviceAddress }
    // This writes into shared state during composition, and only when the address has no entry
    // yet, so later recompositions skip it.
    if (connectedMap[item.deviceAddress] == null) {
        initConnectState(connectedMap, item.deviceAddress)
    }
    val connectState = connectedMap[item.deviceAddress]

    Row(modifier = Modifier.animateItem(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
        val connectClick =
            remember(blueToothVM,item){
                connectDeviceClick(blueToothVM, item,connectedMap,testTextMap = testTextMap)
            }
        ListItem(
            headlineContent = { deviceHeadline(item) },
            modifier = Modifier.clickable(onClick = connectClick),
            supportingContent = if (connected){
                { connectedSupportingText(connectState,testTextMap,item) }
            }else null,
            trailingContent = {
                val testConnect =
                    remember(gattMap, item){
                        connectTestClick(item,gattMap,testTextMap = testTextMap)
                    }
                androidx.compose.material3.Text("测试连接" , modifier = Modifier.clickable(onClick = testConnect))
            },
            colors = ListItemDefaults.colors(
                containerColor = smartTheme(
                    MaterialTheme.colorScheme.surface,
                    Color.White
                )
            ),
            shadowElevation = 4.dp
        )
    }
}
