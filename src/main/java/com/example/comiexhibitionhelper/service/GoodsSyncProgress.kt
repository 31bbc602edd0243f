package com.example.comiexhibitionhelper.service

import android.util.Log
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.GoodOnlySetIds
import com.example.comiexhibitionhelper.data.model.room.Tag
import com.example.comiexhibitionhelper.data.model.room.TagGoodCrossRef
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What the shared goods-sync step reads and writes on the service that runs it (Wi-Fi or
 * Bluetooth).
 */
interface GoodsSyncProgress {
    val _syncMessage: MutableStateFlow<String>
    val _syncProgress: MutableStateFlow<Float>
    val isSyncCancelled: Boolean
}

/**
 * The goods-sync step both services run inside their transaction once the user has confirmed:
 * new goods (by uuid) are created in the current group with their tags, and the set links
 * (setIds, the sender's good ids) are turned into this device's ids.
 */
internal suspend fun GoodsSyncProgress.performGoodsSync(
    syncGoods: List<SyncGood>,
    syncedCount: AtomicInteger,
    db: AppDatabase
) {
    // 发送方商品id -> 本机商品id
    val localIds = mutableMapOf<Int, Int>()
    val goodsToSync = syncGoods.filter { syncGood ->
        val existingGood = syncGood.uuid?.let { db.goodDao().findGoodByUUID(it) }
        // Goods already present locally are still mapped, so set links that point at them resolve
        // to this device's ids.
        existingGood?.id?.let { localIds[syncGood.id] = it }
        // Only goods whose UUID is absent locally are imported; a null UUID skips the lookup, so
        // such goods are always treated as new.
        existingGood == null // 只同步新商品
    }
    
    // Counts goods selected for insert before any are saved; a good whose insert fails is taken
    // off again below (a failing tag step leaves the good saved and counted).
    syncedCount.set(goodsToSync.size)
    _syncMessage.value = "处理商品数据..."
    // The goods loop moves progress between 0.2 and 0.5.
    _syncProgress.value = 0.2f
    
    if (isSyncCancelled) throw Exception("同步已中断")
    
    goodsToSync.forEachIndexed { index, syncGood ->
        _syncProgress.value = 0.2f + (index.toFloat() / goodsToSync.size * 0.3f) // 20% ~ 50%
        _syncMessage.value = "保存商品: ${syncGood.name}"
        
        // This check is outside the try below, so a cancel escapes the whole step instead of being
        // counted as one failed good.
        if (isSyncCancelled) throw Exception("同步已中断")
        
        try {
            // 1. 创建商品记录
            val good = Good(
                null,
                GlobalStore.groupId.value,
                syncGood.name,
                syncGood.price,
                syncGood.remark,
                syncGood.stock,
                null, // 图片随后单独接收
                syncGood.setIds,
                syncGood.uuid
            )
            
            // 2. 保存商品并获取ID
            val goodId = db.goodDao().createGood(good)
            // Only goods whose insert succeeded get a mapping, so set links to failed goods are
            // dropped later.
            localIds[syncGood.id] = goodId.toInt()
            
            // 3. 处理标签 - 创建并关联标签
            syncGood.tags.forEach { tagName ->
                try {
                    // 尝试查找标签，如果找不到则创建
                    val existingTag = db.tagDao().findAll().find { it.name == tagName }
                    // Tags are matched by exact name against the full tag list, once for every tag
                    // of every good.
                    val tag = existingTag ?: run {
                        // 创建新标签
                        val newTag = Tag(name = tagName)
                        db.tagDao().create(newTag)
                        // Re-reads the tag after create and falls back to the unsaved instance;
                        // only its name is used for the cross-ref.
                        db.tagDao().findAll().find { it.name == tagName } ?: newTag
                    }
                    
                    // 4. 创建标签-商品关联
                    db.goodDao().connectTags(
                        TagGoodCrossRef(goodId.toInt(), tag.name)
                    )
                    
                    Log.d("WiFiSyncService", "成功关联标签: ${tag.name} 到商品: ${syncGood.name}")
                } catch (e: Exception) {
                    // A failing tag is logged and skipped; the good and its other tags stay saved.
                    Log.e("WiFiSyncService", "处理标签失败: $tagName for ${syncGood.name}", e)
                }
            }
            
        } catch (e: Exception) {
            // A failing good is logged, not counted, and the loop continues with the next one.
            syncedCount.decrementAndGet()
            Log.e("WiFiSyncService", "同步单个商品失败: ${syncGood.name}", e)
        }
    }

    // 集合商品的setIds换成本机id，不在本次同步中的商品id丢弃
    db.goodDao().updateGoodSetIds(*goodsToSync.filter { !it.setIds.isNullOrEmpty() && it.id in localIds }.map { syncGood ->
        GoodOnlySetIds(
            localIds.getValue(syncGood.id),
            syncGood.setIds!!.split(",").mapNotNull { localIds[it.trim().toIntOrNull()] }.joinToString(",")
        )
    }.toTypedArray())
}
