/*
 * Saves an edited good to the local Room database: the DTO is split into a good row, stamped with
 * the current groupId, and a list of tags, written together through the DAO, and then the list is
 * reloaded and the caller gets a rebuilt Good.
 */
package com.example.comiexhibitionhelper.data.model

import android.util.Log
import com.example.comiexhibitionhelper.data.model.room.GoodWithoutSetIds
import com.example.comiexhibitionhelper.data.model.room.Tag
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.updateGoodLocal(
    good: GoodDto,
    id: Int,
    model: GoodsModel, // 传入 model 实例
    onSuccess: (Good) -> Unit
) {
    // 1. 接收 DTO，准备待更新的数据
    Log.d("GoodsVM", "本地更新商品，图片路径: ${good.img}")
    // 构建不含关联 ID 的商品实体
    val goodsWithoutSetIds = GoodWithoutSetIds(
        id = id,
        groupId = GlobalStore.groupId.value,
        name = good.name,
        price = good.price,
        remark = good.remark,
        stock = good.stock,
        img = good.img,
        uuid = good.uuid,
    )

    val tags = good.tags.map { Tag(it) }
    // When db holds null, goodDao and result are null, so no refresh or callback happens and the
    // update is skipped silently.
    val goodDao = GlobalStore.db.value?.goodDao()

    // 4. 执行本地更新
    val result = goodDao?.updateGoodWithTags(goodsWithoutSetIds, tags)
    // 5. 本地操作成功，刷新列表并回调
    if (result != null) {
        model.getGoodList() // 刷新列表
        Log.d("GoodsVM", "更新成功，返回的Good对象包含图片路径: ${good.img}")
        // The Good handed back is built from the DTO and the current groupId rather than read back
        // from the database.
        onSuccess.invoke(
            Good(
                id = id, uuid = good.uuid, name = good.name,
                price = good.price, remark = good.remark, stock = good.stock, img = good.img,
                groupId = GlobalStore.groupId.value
            )
        )
    }
}
