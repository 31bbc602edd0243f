package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

//记住的蓝牙设备
/**
 * Keyed by the device's MAC address; type is a BlueToothDeviceType value ("printer", "phone") or
 * null for a device that was only connected.
 */
@Entity
data class BlueToothDevice(
    @PrimaryKey
    val address: String,
    val name: String,
    val type: String? = null
)
