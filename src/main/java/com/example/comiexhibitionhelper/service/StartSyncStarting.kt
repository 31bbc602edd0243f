/*
 * Sets the service's sync status to the starting state, with nothing else changed.
 */
package com.example.comiexhibitionhelper.service

internal class StartSyncStarting(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke() {
        service._syncStatus.value = SyncStatus.Starting
    }
}
