/*
 * Serializable record of a sync peer's name, IP address and port.
 */
package com.example.comiexhibitionhelper.service

import kotlinx.serialization.Serializable

@Serializable
data class SyncDevice(
    val name: String,
    val ipAddress: String,
    val port: Int
)
