/*
 * Two device kinds, each carrying a lowercase string value.
 */
package com.example.comiexhibitionhelper.service.gatt

enum class BlueToothDeviceType(val value: String) {
    Phone("phone"),
    Printer("printer")
}
