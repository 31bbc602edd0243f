/*
 * Renders one Wi-Fi device row by index: it looks the device up in the list, marks it selected by
 * comparing it with the shared state, and sends clicks either to that state or to the view model's
 * connect call.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.comiexhibitionhelper.data.model.WiFiSyncVM
import com.example.comiexhibitionhelper.service.SyncDevice

/**
 * Row content for the Wi-Fi device list; selection lives in a shared state that the caller owns.
 */
internal class WiFiDeviceItemContent(
    private val items: List<SyncDevice>,
    private val wifiSyncVM: WiFiSyncVM,
    private val selectedDevice: MutableState<SyncDevice?>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        // The comparison uses equals, so an equal but distinct device object also counts as
        // selected.
        val isSelected = selectedDevice.value == device
        // Reading the state here makes every row recompose when any row's click changes the
        // selection.
        DeviceItem(
            device = device,
            isSelected = isSelected,
            onDeviceClick = { selectedDevice.value = device },
            onConnectClick = { wifiSyncVM.connectToDevice(device) }
        )
    }
}
