/*
 * Returns the service to rest: sync status becomes idle and connection status disconnected.
 */
package com.example.comiexhibitionhelper.service

internal class StopSyncIdle(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke() {
        service._syncStatus.value = SyncStatus.Idle
        service._connectionStatus.value = ConnectionStatus.Disconnected

    }
}
