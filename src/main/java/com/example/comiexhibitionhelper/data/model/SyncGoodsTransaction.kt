package com.example.comiexhibitionhelper.data.model

import androidx.room.withTransaction
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.GoodOnlySetIds
import com.example.comiexhibitionhelper.data.model.room.Tag
import com.example.comiexhibitionhelper.data.model.room.TagGoodCrossRef

/**
 * Inserts goods not already present by uuid, links their tags and set ids, then reports the new
 * row ids.
 */
internal suspend fun syncGoodsTransaction(
    syncGoods: List<SyncGood>,
    onSuccess: (List<Long>) -> Unit,
    model: GoodsModel,
    existTags: List<String>
,
) {

    // Without an open database nothing is written and onSuccess is never called.
    val db = GlobalStore.db.value ?: return
    /**
     * key : 商品列表中的索引，
     * value: 关联商品在数据库中的ID
     */
    val indexIdMap = mutableMapOf<Int, List<Long>>()

    db.withTransaction {
        val newGoods = syncGoods.filter { goodNet ->
            model.goodList.value.none {
                it.uuid == goodNet.uuid
            }
        }
        val goodDao = db.goodDao()
        // 1. 批量创建Good实体
        val goods = newGoods.map { it ->
            Good(
                id = null,
                groupId = GlobalStore.groupId.value,
                name = it.name,
                price = it.price,
                img = "",  // 初始为空
                remark = it.remark,
                stock = it.stock,
                uuid = it.uuid
            )
        }
        // Returned ids follow the order of newGoods, so goodDbIds[i] belongs to newGoods[i].
        val goodDbIds = goodDao.createGoods(*goods.toTypedArray())
        // 2. 准备批量插入
        val tagGoodCrossRefs = ArrayList<TagGoodCrossRef>()
        val tagEntities = ArrayList<Tag>()

        // setIds holds remote ids; e.g. "3,7" maps to the database ids of goods 3 and 7: the
        // inserted id of a new good, or the id of the good of the same uuid already present. An id
        // of no good in this batch is dropped.
        newGoods.forEachIndexed { i, it ->
            it.setIds?.takeIf { setIds -> setIds.isNotEmpty() }?.split(",")?.mapNotNull { setId ->
                val fi = newGoods.indexOfFirst { v -> v.id == setId.toInt() }
                if (fi != -1) goodDbIds[fi]
                else syncGoods.firstOrNull { v -> v.id == setId.toInt() }?.let { s -> model.goodList.value.first { g -> g.uuid == s.uuid }.id.toLong() }
            }?.also {
                indexIdMap[i] = it
            }
            // 处理标签
            it.tags.forEach { tgName ->
                tagGoodCrossRefs.add(TagGoodCrossRef(goodDbIds[i].toInt(), tgName))
                // 使用传入的已存在标签列表
                if (tgName !in existTags) {
                    // A tag missing from existTags is queued once per good using it, so the same
                    // name may be queued repeatedly.
                    tagEntities.add(Tag(tgName))
                }
            }
        }
        // The parts' database ids are joined, e.g. [4,9] becomes "4,9"; this needs all inserts
        // finished first.
        goodDbIds.mapIndexed { index, goodId ->
            val indexValue = indexIdMap[index]
            GoodOnlySetIds(goodId.toInt(), indexValue?.joinToString(","))


        }.filter { it.setIds != null }.also {
            if (it.isNotEmpty()) {
                goodDao.updateGoodSetIds(*it.toTypedArray())
            }
        }
        // 3. 批量创建标签（忽略已存在的）
        db.tagDao().create(*tagEntities.toTypedArray())

        // 4. 批量创建商品-标签关联
        db.goodDao().connectTags(*tagGoodCrossRefs.toTypedArray())

        // 5. 返回成功，并传递插入的ID
        onSuccess(
            goodDbIds,
        )
    }
}
