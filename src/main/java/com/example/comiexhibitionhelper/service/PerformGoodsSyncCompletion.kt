/*
 * Sets the service's success message from the shared counter's current value, then runs the
 * optional completion callback.
 */
package com.example.comiexhibitionhelper.service

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

internal class PerformGoodsSyncCompletion(
    private val service: WiFiSyncService,
    private val syncedCount: AtomicInteger
) {
    suspend operator fun invoke() {
        service._syncSuccessMessage.value = "成功同步 ${syncedCount.get()} 个商品"

        // A throwing callback is only logged, so the message set above stays in place.
        try {
            service.onSyncCompleted?.invoke()
        } catch (throwable: Exception) {
            Log.e("WiFiSyncService", "执行同步完成回调失败", throwable)
        }
    }
}
