/*
 * Turns a per-device key function into an index-based lookup over items.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import com.bhm.ble.device.BleDevice

class ItemKeyLookup(private val key: (BleDevice) -> Any,private val items:List<BleDevice>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
