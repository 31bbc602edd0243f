package com.example.comiexhibitionhelper.data.model

import com.example.comiexhibitionhelper.data.model.room.Good as RoomGood
import com.example.comiexhibitionhelper.data.model.room.Tag
import java.util.UUID

/**
 * Inserts the good and its tags locally under the current group; onSuccess is never called if no
 * database is open.
 */
suspend fun addGoodSave(good: GoodDto, onSuccess: (Good) -> Unit) {
    val goodDao = GlobalStore.db.value?.goodDao()
    val goodId = goodDao
        ?.insert(
            good = RoomGood(
                name = good.name,
                remark = good.remark,
                price = good.price,
                stock = good.stock,
                groupId = GlobalStore.groupId.value,
                image = good.img,
                setIds = good.setIds,
                uuid = UUID.randomUUID().toString()
            ),
            tags = good.tags.map { Tag(name = it) },
        )
    // Null means the database was unavailable, so nothing was saved.
    if (goodId != null) {
        // The reported uuid is the DTO's, not the random one stored in the row.
        onSuccess(
            Good(
                _id = goodId.toInt(),
                name = good.name,
                remark = good.remark,
                price = good.price,
                stock = good.stock,
                groupId = GlobalStore.groupId.value,
                image = good.img,
                setIds = good.setIds,
                uuid = good.uuid
            )
        )
    }
}
