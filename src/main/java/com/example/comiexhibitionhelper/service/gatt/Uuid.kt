/*
 * UUID strings. addService parses uuidService for the primary service and uuidNotify for its
 * characteristic.
 */
package com.example.comiexhibitionhelper.service.gatt

val uuidService = "0000ffe0-0000-1000-8000-00805f9b34fb"
val uuidRead = "0000ffe1-0000-1000-8000-00805f9b34fb"
val uuidWrite = "0000ffe2-0000-1000-8000-00805f9b34fb"
val uuidNotify = "0000ffe3-0000-1000-8000-00805f9b34fb"
val uuidIndicate = "0000ffe4-0000-1000-8000-00805f9b34fb"
