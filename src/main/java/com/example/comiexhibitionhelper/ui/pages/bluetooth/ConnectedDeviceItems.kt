/*
 * Adds one Material list row per Bluetooth device to a lazy list. What a tap does depends on
 * whether the list passed as list is empty. The selected device is held as its raw MAC address (a
 * Long) in a MutableState owned by the caller. Both the click handler and each row's trailing
 * button read that one value.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice
import com.example.comiexhibitionhelper.service.smartTheme

/**
 * Must run inside a lazy list's content block because it extends LazyListScope. Since every row
 * shares selectInput, at most one row matches it and shows its button at a time.
 */
fun LazyListScope.ConnectedDeviceItems(
    devices: List<BlueToothDevice>,
    list: List<BlueToothDevice>,
    blueToothVM: BlueToothVM,
    ctx: AppUIContext,
    selectInput: MutableState<Long?>
) {
    // Each row remembers its click lambda and rebuilds it only when list, device, blueToothVM or
    // ctx change. selectInput is not a key, but its value is read when the tap happens, so it is
    // never stale.
    items(devices) { device ->
        // Tapping either connects directly (no saved devices) or toggles the selection
        val onClick = remember(list, device, blueToothVM, ctx) {
            {
                if (list.isEmpty()) {
                    // Clearing the selection before connecting means no row keeps showing its
                    // trailing button.
                    selectInput.value = null
                    blueToothVM.connect(
                        context = ctx.ctx,
                        rawMacAddress = device.toRawMacAddressLong()
                    )
                } else {
                    // If row A is selected and A is tapped again, the value matches and the
                    // selection is cleared below. Tapping row B instead moves the selection to B's
                    // address.
                    if (selectInput.value != device.toRawMacAddressLong()) {
                        selectInput.value = device.toRawMacAddressLong()
                    } else {
                        selectInput.value = null
                    }
                }
            }
        }

        ListItem(
            headlineContent = {
                Text(
                    text = device.name,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            modifier = Modifier
                .clickable(onClick = onClick)
                .animateItem(),
            supportingContent = {
                Text(
                    text = device.toStringFormat,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraLight
                )
            },
            trailingContent = {
                if (selectInput.value == device.toRawMacAddressLong()) {
                    // Shown only on the selected row. It passes the shared state itself to the
                    // view model, not the address.
                    TextButton(
                        onClick = {
                            blueToothVM.configSelectDevice(selectInput)
                        },
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    ) {
                        Text(
                            text = "连接",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraLight
                        )
                    }
                }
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
