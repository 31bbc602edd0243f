/*
 * Deletes a good from the local database, reloads the list, then reports a Good that holds only
 * the id and the group.
 */
package com.example.comiexhibitionhelper.data.model

suspend fun GoodsModel.deleteGoodLocal(id: Number, onSuccess: (Good) -> Unit) {
    // The id must be an Int at runtime, and the reload and callback run only when the DAO returns
    // a non-null result.
    GlobalStore.db.value?.goodDao()
        ?.deleteAndDisconnectTags(id as Int)
        ?.run {
            getGoodList()
            onSuccess.invoke(
                Good(
                    id = id,
                    groupId = GlobalStore.groupId.value
                )
            )
        }
}
