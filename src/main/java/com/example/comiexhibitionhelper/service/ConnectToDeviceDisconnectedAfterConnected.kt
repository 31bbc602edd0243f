/*
 * Invokable that sets the service's connection status to Disconnected, with the same effect as
 * ConnectToDeviceDisconnected.
 */
package com.example.comiexhibitionhelper.service

/**
 * 状态更新：连接成功后断开
 */
class ConnectToDeviceDisconnectedAfterConnected(
    private val service: BluetoothSyncService
) {
    operator fun invoke() {
        service._connectionStatus.value = ConnectionStatus.Disconnected
    }
}
