package com.example.comiexhibitionhelper.service

internal class SyncGoodsRunning(
    private val service: WiFiSyncService
) {
    /**
     * Nothing here suspends; the only effect is this one status write.
     */
    suspend operator fun invoke() {
        // Puts the status back to running once a sync to another device has ended.
        service._syncStatus.value = SyncStatus.Running
    }
}
