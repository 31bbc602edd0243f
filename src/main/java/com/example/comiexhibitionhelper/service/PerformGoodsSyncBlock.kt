package com.example.comiexhibitionhelper.service

import android.util.Log
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.data.model.room.AppDatabase
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Tag
import com.example.comiexhibitionhelper.data.model.room.TagGoodCrossRef
import kotlin.jvm.internal.Ref

private suspend fun performGoodsSyncBlock(
    syncGoods: List<SyncGood>,
    syncedCount: Ref.IntRef,
    service: BluetoothSyncService,
    db: AppDatabase
) {
    // A good with a UUID is skipped when one with that UUID already exists; goods without a UUID
    // are always kept, so they can be inserted again.
    val filteredGoods = syncGoods.filter { good ->
        if (good.uuid != null) {
            db.goodDao().findGoodByUUID(good.uuid) == null
        } else {
            true
        }
    }
    
    // The count is taken before saving, so goods whose save fails below are still counted as
    // synced.
    syncedCount.element = filteredGoods.size
    
    service._syncMessage.value = "处理商品数据..."
    service._syncProgress.value = 0.2f
    
    if (service.isSyncCancelled) {
        throw Exception("同步已中断")
    }
    
    filteredGoods.forEachIndexed { index, syncGood ->
        val progress = 0.2f + (index.toFloat() / filteredGoods.size) * 0.3f
        service._syncProgress.value = progress
        service._syncMessage.value = "保存商品: ${syncGood.name}"
        
        // Cancellation is checked before each good, so goods already saved stay in the database.
        if (service.isSyncCancelled) {
            throw Exception("同步已中断")
        }
        
        try {
            // 创建Good对象（不包含标签，标签通过关联表处理）
            val good = Good(
                name = syncGood.name,
                price = syncGood.price,
                remark = syncGood.remark,
                stock = syncGood.stock,
                img = syncGood.img,
                setIds = syncGood.setIds,
                uuid = syncGood.uuid
            )
            
            val goodId = db.goodDao().createGood(good)
            
            syncGood.tags.forEach { tagName ->
                try {
                    // The tag is matched by exact name; after create it is looked up again,
                    // falling back to the local object.
                    var tag = db.tagDao().findAll().find { it.name == tagName }
                    
                    if (tag == null) {
                        tag = Tag(name = tagName)
                        db.tagDao().create(tag)
                        tag = db.tagDao().findAll().find { it.name == tagName } ?: tag
                    }
                    
                    val goodTagCrossRef = TagGoodCrossRef(
                        goodId = goodId.toInt(),
                        tagName = tag.name
                    )
                    db.goodDao().connectTags(goodTagCrossRef)
                    
                    Log.d("BluetoothSyncService", "成功关联标签: ${tag.name} 到商品: ${syncGood.name}")
                } catch (e: Exception) {
                    Log.e("BluetoothSyncService", "处理标签失败: $tagName for ${syncGood.name}", e)
                }
            }
        } catch (e: Exception) {
            Log.e("BluetoothSyncService", "同步单个商品失败: ${syncGood.name}", e)
        }
    }
}
