/*
 * When invoked as a suspend function, it writes Connecting into the service's shared connection
 * status.
 */
package com.example.comiexhibitionhelper.service

import kotlinx.coroutines.CoroutineScope

internal class ConnectingStatusUpdate(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        service._connectionStatus.value = ConnectionStatus.Connecting
    }
}
