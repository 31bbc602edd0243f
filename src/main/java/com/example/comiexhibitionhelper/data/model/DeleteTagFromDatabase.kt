/*
 * Removes a tag by id from the local database, then refreshes the tag list and calls onSuccess.
 */
package com.example.comiexhibitionhelper.data.model

suspend fun deleteTagFromDatabase(
    id: Int,
    model: TicketsModel,
    onSuccess: () -> Unit
) {
    // 从数据库删除
    val db = GlobalStore.db.value
    val deleteResult = db?.tagDao()?.delete(
        com.example.comiexhibitionhelper.data.model.room.Tag(
            name = "",
            id = id
        )
    )

    // A null database gives a null result, so refresh and callback are skipped.
    if (deleteResult != null) {
        // 刷新标签列表
        model.getTagList()
        
        // 执行成功回调
        onSuccess()
    }
}
