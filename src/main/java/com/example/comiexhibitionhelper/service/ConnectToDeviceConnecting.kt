/*
 * Invokable that sets the service's connection status to Connecting on the caller's thread.
 */
package com.example.comiexhibitionhelper.service

/**
 * 状态更新：连接中
 */
class ConnectToDeviceConnecting(
    private val service: BluetoothSyncService
) {
    operator fun invoke() {
        service._connectionStatus.value = ConnectionStatus.Connecting
    }
}
