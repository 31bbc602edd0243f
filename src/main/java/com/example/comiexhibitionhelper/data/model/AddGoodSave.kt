/*
 * Saves a new good and its tags to the local Room database under the current group, then reports
 * the stored good with the id the insert returned.
 */
package com.example.comiexhibitionhelper.data.model

import com.example.comiexhibitionhelper.data.model.room.Good as RoomGood
import com.example.comiexhibitionhelper.data.model.room.Tag
import java.util.UUID

suspend fun addGoodSave(good: GoodDto, onSuccess: (Good) -> Unit) {
    // With no open database the insert is skipped, goodId stays null and onSuccess is never
    // called.
    val goodDao = GlobalStore.db.value?.goodDao()
    // Keeps an existing uuid or generates one, and the same value goes into both the stored row
    // and the callback.
    val uuid = good.uuid ?: UUID.randomUUID().toString()
    val goodId = goodDao
        ?.insert(
            good = RoomGood(
                name = good.name,
                remark = good.remark,
                price = good.price,
                stock = good.stock,
                groupId = GlobalStore.groupId.value,
                img = good.img,
                setIds = good.setIds,
                uuid = uuid
            ),
            tags = good.tags.map { Tag(name = it) },
        )
    if (goodId != null) {
        onSuccess(
            Good(
                id = goodId.toInt(),
                name = good.name,
                remark = good.remark,
                price = good.price,
                stock = good.stock,
                groupId = GlobalStore.groupId.value,
                img = good.img,
                setIds = good.setIds,
                uuid = uuid
            )
        )
    }
}
