/*
 * Serves one client socket: it reads a sync request from the socket's input stream, then
 * dispatches on the request type to the service's goods-sync or discover handler. Any exception is
 * logged and the socket is closed, with a second log if that close also fails.
 */
package com.example.comiexhibitionhelper.service

import android.util.Log
import java.net.Socket
import kotlinx.coroutines.CoroutineScope

internal class WiFiClientConnectionHandler(
    private val client: Socket,
    private val service: WiFiSyncService
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val inputStream = client.getInputStream()
            val outputStream = client.getOutputStream()
            
            // 读取请求
            val request = service.readSyncRequest(inputStream)
            
            when (request.type) {
                SyncRequestType.GOODS_SYNC -> {
                    // The socket itself is passed on, so this branch leaves closing it to the
                    // goods-sync handler.
                    service.handleGoodsSync(request, outputStream, client)
                }
                SyncRequestType.DISCOVER -> {
                    service.handleDiscoverRequest(outputStream)
                    client.close()
                }
            }
        } catch (e: Exception) {
            Log.e("WiFiSyncService", "处理客户端连接失败", e)
            try {
                client.close()
            } catch (closeErr: Exception) {
                Log.e("WiFiSyncService", "关闭客户端连接失败", closeErr)
            }
        }
    }
}
