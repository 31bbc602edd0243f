/*
 * Empties the service's discovered-device list by assigning a new empty list.
 */
package com.example.comiexhibitionhelper.service

import kotlin.collections.emptyList

internal class StartDeviceDiscoveryClear(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke() {
        service._discoveredDevices.value = emptyList()
    }
}
