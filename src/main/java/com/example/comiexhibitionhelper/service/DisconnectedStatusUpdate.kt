/*
 * When invoked as a suspend function, it writes Disconnected into the service's shared connection
 * status.
 */
package com.example.comiexhibitionhelper.service

import kotlinx.coroutines.CoroutineScope

internal class DisconnectedStatusUpdate(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        service._connectionStatus.value = ConnectionStatus.Disconnected
    }
}
