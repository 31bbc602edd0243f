/*
 * Sets the service's connection status to connecting, leaving the sync status unchanged.
 */
package com.example.comiexhibitionhelper.service

internal class SyncGoodsConnecting(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke() {
        service._connectionStatus.value = ConnectionStatus.Connecting
    }
}
