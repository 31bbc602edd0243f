/*
 * Sets the service's sync status to stopping, leaving the connection status unchanged.
 */
package com.example.comiexhibitionhelper.service

internal class StopSyncStopping(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke() {
        service._syncStatus.value = SyncStatus.Stopping
    }

}
