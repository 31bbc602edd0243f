package com.example.comiexhibitionhelper.service

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that marks the service as connected by writing the shared status.
 */
internal class ConnectedStatusUpdate(
    private val service: WiFiSyncService
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service._connectionStatus.value = ConnectionStatus.Connected
    }
}
