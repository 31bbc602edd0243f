/*
 * Sets the service's connection status to connected, leaving the sync status unchanged.
 */
package com.example.comiexhibitionhelper.service

internal class SyncGoodsConnected(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke() {
        service._connectionStatus.value = ConnectionStatus.Connected
    }
}
