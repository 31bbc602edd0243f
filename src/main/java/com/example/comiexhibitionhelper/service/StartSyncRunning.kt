package com.example.comiexhibitionhelper.service

internal class StartSyncRunning(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke() {
        // Marks the sync as running once startup has progressed past starting.
        service._syncStatus.value = SyncStatus.Running
    }
}
