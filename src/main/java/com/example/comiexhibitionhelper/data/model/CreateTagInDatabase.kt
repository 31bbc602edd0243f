/*
 * Inserts a named tag locally, then refreshes the model's tag list and calls onSuccess.
 */
package com.example.comiexhibitionhelper.data.model

suspend fun createTagInDatabase(
    name: String,
    model: TicketsModel,
    onSuccess: () -> Unit
) {
    // 插入到数据库
    val db = GlobalStore.db.value
    // A null database skips only the insert.
    db?.tagDao()?.create(
        com.example.comiexhibitionhelper.data.model.room.Tag(
            name = name
        )
    )

    // 刷新标签列表
    model.getTagList()
    
    // 执行成功回调
    onSuccess()
}
