/*
 * Serves one accepted Bluetooth client. run reads a single JSON line through the service, decodes
 * it as a SyncRequest, and passes goods-sync requests to the service along with the output stream
 * and socket. Other request types are only logged. In every case it finally posts Disconnected to
 * the service's connection status on the main thread.
 */
package com.example.comiexhibitionhelper.service

import android.bluetooth.BluetoothSocket
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * 处理客户端连接的类
 */
class ClientConnectionHandler(
    private val socket: BluetoothSocket,
    private val service: BluetoothSyncService
) {
    suspend fun run() {
        try {
            val inputStream = socket.inputStream
            val outputStream = socket.outputStream

            // 读取同步请求
            val requestJson = service.readLine(inputStream)
            // A malformed line throws here, and the catch below only logs it.
            val request = Json.decodeFromString<SyncRequest>(requestJson)

            // 根据请求类型分发处理
            when (request.type) {
                SyncRequestType.GOODS_SYNC -> {
                    service.handleGoodsSync(request, outputStream, socket)
                }
                else -> {
                    Log.w("BluetoothSyncService", "未知的同步请求类型: ${request.type}")
                }
            }

        } catch (e: Exception) {
            Log.e("BluetoothSyncService", "处理客户端连接失败", e)
        } finally {
            // This runs on success, on an unknown type and on failure alike.
            notifyDisconnected()
        }
    }

    private fun notifyDisconnected() {
        CoroutineScope(Dispatchers.Main).launch {
            service._connectionStatus.value = ConnectionStatus.Disconnected
        }
    }
}
