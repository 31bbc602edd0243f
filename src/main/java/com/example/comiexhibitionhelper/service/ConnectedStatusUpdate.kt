/*
 * When invoked as a suspend function, it writes Connected into the service's shared connection
 * status.
 */
package com.example.comiexhibitionhelper.service

import kotlinx.coroutines.CoroutineScope

internal class ConnectedStatusUpdate(
    private val service: WiFiSyncService
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        service._connectionStatus.value = ConnectionStatus.Connected
    }
}
