/*
 * Sets the service's sync status to an error carrying a server-start failure message.
 */
package com.example.comiexhibitionhelper.service

internal class StartSyncError(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke() {
        service._syncStatus.value = SyncStatus.Error("服务器启动失败")
    }
}
