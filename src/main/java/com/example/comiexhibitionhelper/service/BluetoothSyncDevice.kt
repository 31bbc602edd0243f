package com.example.comiexhibitionhelper.service

/**
 * A phone seen by Bluetooth discovery (or paired before), reached by its address.
 */
data class BluetoothSyncDevice(
    val name: String,
    val address: String
)
