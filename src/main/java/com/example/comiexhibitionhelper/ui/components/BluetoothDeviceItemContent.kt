/*
 * Renders one row of a lazy Bluetooth device list. It takes the device at the given index and
 * marks it selected when its address matches the shared selection state. It hands the row
 * remembered callbacks that either set that selection or ask the view model to connect.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.service.BluetoothSyncDevice

// 蓝牙设备列表中单个条目的内容
class BluetoothDeviceItemContent(
    private val items: List<Any>,
    private val bluetoothSyncVM: BluetoothSyncVM,
    private val selectedDevice: MutableState<BluetoothSyncDevice?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if an item is not a BluetoothSyncDevice, and index must be a valid index
        // into items.
        val device = items[index] as BluetoothSyncDevice

        // Matching by address makes a different object with the same address count as selected; a
        // null selection matches nothing.
        val isSelected = selectedDevice.value?.address == device.address

        // 定义两个独立的lambda表达式
        val onSelected = remember(device) { { selectedDevice.value = device } }
        val onConnect = remember(bluetoothSyncVM, device) { { bluetoothSyncVM.connectToDevice(device) } }

        BluetoothDeviceItem(
            device = device,
            isSelected = isSelected,
            onItemSelected = onSelected,
            onConnectClick = onConnect
        )
    }

}
