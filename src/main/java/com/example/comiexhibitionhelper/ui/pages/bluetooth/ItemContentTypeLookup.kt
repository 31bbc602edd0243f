/*
 * Adapts a per-device content-type function into an index lookup over items; an out-of-range index
 * throws.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import com.bhm.ble.device.BleDevice

class ItemContentTypeLookup(private val contentType: (BleDevice) -> Any?,private val items:List<BleDevice>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
