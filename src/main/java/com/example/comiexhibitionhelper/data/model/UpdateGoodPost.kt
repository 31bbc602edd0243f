/*
 * Posts the edited good's DTO as JSON to goods/{id}; after await returns, the list is reloaded and
 * the Good parsed from the response goes to onSuccess.
 */
package com.example.comiexhibitionhelper.data.model

import com.drake.net.Post
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun CoroutineScope.updateGoodPost(
    id: Int,
    model: GoodsModel, // 传入 model 实例
    onSuccess: (Good) -> Unit,
    good: GoodDto
){
    // 1. 执行网络请求
    val result = Post<Good>("goods/$id") {
        // GoodDto's own serializer turns the DTO into a UTF-8 JSON body.
        body = Json.encodeToString(GoodDto.serializer(), good)
            .toRequestBody("application/json; charset=utf-8".toMediaType())
    }.await()

    // 2. 请求成功后，执行刷新
    model.getGoodList()

    // 3. 只有在 await() 如果不抛出异常时，才执行后续代码
    onSuccess.invoke(result)

}
