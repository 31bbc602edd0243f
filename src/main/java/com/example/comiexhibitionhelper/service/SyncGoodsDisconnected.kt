/*
 * Sets the service's connection status to disconnected, leaving the sync status unchanged.
 */
package com.example.comiexhibitionhelper.service

internal class SyncGoodsDisconnected(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke() {
        service._connectionStatus.value = ConnectionStatus.Disconnected
    }
}
