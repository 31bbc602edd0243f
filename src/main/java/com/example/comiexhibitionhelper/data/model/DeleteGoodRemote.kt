/*
 * Deletes a good on the server, reloads the list, then passes the Good returned by the server to
 * onSuccess.
 */
package com.example.comiexhibitionhelper.data.model

import com.drake.net.internal.NetDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

suspend fun GoodsModel.deleteGoodRemote(scope: CoroutineScope, id: Number, onSuccess: (Good) -> Unit) {
    // The added SupervisorJob replaces the scope's Job, so this request is not a child of scope
    // and is not cancelled along with it.
    NetDeferred(scope.async(Dispatchers.IO + SupervisorJob()) { deleteGoodDelete("goods/$id") })
        .await()
        .apply {
            getGoodList()
            onSuccess.invoke(this)
        }
}
