/*
 * Sets the service's sync status to an error carrying a service-start failure message.
 */
package com.example.comiexhibitionhelper.service

internal class StartSyncErrorFallback(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke() {
        service._syncStatus.value = SyncStatus.Error("启动服务失败")
    }
}
