/*
 * Deletes a tag on the server, then refreshes the tag list and calls onSuccess.
 */
package com.example.comiexhibitionhelper.data.model

import com.drake.net.internal.NetDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

suspend fun CoroutineScope.deleteTagAndRefresh(
    id: Int,
    model: TicketsModel,
    onSuccess: () -> Unit
) {
    // For id 5 the path is tag/5.
    val api = "tag/${id}"
    val deferred = NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
        deleteTagRequest(api)
    })
    // A failed request is rethrown here, skipping refresh and callback.
    deferred.await()

    // 刷新标签列表
    model.getTagList()
    
    // 执行成功回调
    onSuccess()
}
