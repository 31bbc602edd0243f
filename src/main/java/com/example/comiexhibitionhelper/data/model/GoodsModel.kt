/*
 * Keeps the goods list for the UI as a ViewModel, loading it either with a network Get or from the
 * Room DAO in GlobalStore.db, and exposing it through StateFlows. getGoodList clears three lookup
 * maps and passes each loaded good through setGoodMap, which links set goods (goods with setIds)
 * to the goods they contain. The selection logic in check reads those maps, so it is only correct
 * once a load has rebuilt them. Watchers on GlobalStore's address, database and database type
 * clear or reload the list. Every add, update, delete and sync call gives smartRequest or
 * asyncSmartRequest a request block and a fallback block, and those helpers decide which one runs.
 */
package com.example.comiexhibitionhelper.data.model

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.toMutableStateList
import androidx.lifecycle.ViewModel
import com.drake.net.Get
import com.drake.net.Post
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.model.room.GoodOnlyUUID
import com.example.comiexhibitionhelper.service.asyncSmartRequest
import com.example.comiexhibitionhelper.service.smartRequest
import com.example.comiexhibitionhelper.service.watch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.UUID

class GoodsModel : ViewModel() {
    init {
        // The list starts loading as soon as the model is created, before any of the watchers
        // below are registered.
        getGoodList()
        // 监听切换数据库
        watch(GlobalStore.remoteDatabaseAddress) { new, old ->
            clearGoodList()
            // An empty address leaves the list cleared and triggers no reload.
            if (new.isNotEmpty()) {
                getGoodList()
            }
        }
        watch(GlobalStore.db) { _, _ ->
            clearGoodList()
            getGoodList()
        }
        // A change of database type only clears the list and does not reload it.
        watch(GlobalStore.databaseType) { _, _ ->
            clearGoodList()
        }
    }

    /**
     * ## goodList
     * A list of goods to be displayed in the UI.
     */
    private var _goodList = MutableStateFlow<List<Good>>(listOf())
    val goodList = _goodList.asStateFlow()
    /**
     * The LazyListState is held in the ViewModel, so the scroll position outlives recompositions
     * and configuration changes.
     */
    val goodListState = LazyListState()
    fun getGoodsList(): List<Good> = _goodList.value
    fun clearGoodList() {
        _goodList.value = listOf()
    }

    /**
     * ## showCheckboxes
     * Whether to show checkboxes in the UI.
     */
    val _showCheckboxes = MutableStateFlow(false)
    val showCheckboxes = _showCheckboxes.asStateFlow()

    /**
     * ## checkedList
     * A list of goods that have been checked.
     */
    val _checkedList = MutableStateFlow(mutableStateListOf<Good>())
    val checkedList = _checkedList.asStateFlow()

    /**
     * 套票 套票票种 关联商品
     */
    private val _goodMap = MutableStateFlow(mutableStateMapOf<Int, Good>())
    /**
     * Maps a set good's id to the sum of its ticketGoods numbers.
     */
    private val _setCostMap = MutableStateFlow(mutableStateMapOf<Int, Int>())
    /**
     * Maps a member good's id to the ids of every set good whose setIds lists it.
     */
    private val _goodIdSetListMap = MutableStateFlow(mutableStateMapOf<Int, MutableList<Int>>())
    /**
     * These expose the mutable flows themselves, unlike goodList, which is exposed as a read-only
     * StateFlow.
     */
    val goodMap = _goodMap
    val setCostMap = _setCostMap
    val goodIdSetListMap = _goodIdSetListMap

    /**
     * Registers a good by id and, for set goods, fills the two set maps. For example, good 7 with
     * setIds "3,5" and ticket numbers 2 and 4 gives setCostMap[7]=6 and adds 7 to the lists under
     * 3 and 5. Each comma-separated entry must parse with toInt, so an entry such as " 5" throws.
     */
    fun setGoodMap(good: Good) {
        _goodMap.value[good.id] = good
        if (!good.setIds.isNullOrEmpty()) {
            var cost = 0
            if (!good.ticketGoods.isNullOrEmpty()) {
                good.ticketGoods!!.forEach {
                    cost += it.number
                }
            }
            _setCostMap.value[good.id] = cost
            val ticketIds = good.setIds.split(",")
            ticketIds.forEach {
                // This creates the list only the first time a member id appears, so later set
                // goods append to the same list.
                if (!_goodIdSetListMap.value.containsKey(it.toInt())) {
                    _goodIdSetListMap.value[it.toInt()] =
                        mutableListOf<Int>()
                }
                // Appending happens on every call, so registering the same good twice repeats its
                // id. Callers clear the maps before rebuilding them for that reason.
                _goodIdSetListMap.value[it.toInt()]?.add(good.id)
            }
        }
    }

    /**
     * Sums the costs of every set that contains good id. If id 3 belongs to sets 7 and 9, with
     * costs 6 and 2, the result is 8. A good in no set returns 0.
     */
    fun getSetCost(id: Int): Int {
        if (_goodIdSetListMap.value[id] == null) return 0
        var cost = 0
        _goodIdSetListMap.value[id]?.forEach {
            cost += _setCostMap.value[it] ?: 0
        }
        return cost
    }


    /**
     * Adds num to the set's stored cost, treating a missing entry as 0; a negative num lowers it.
     */
    fun updateSetCost(id: Int, num: Int) {
        val cur = _setCostMap.value[id] ?: 0
        _setCostMap.value[id] = cur + num

    }

    /**
     * 从数据库仓库或服务器获得商品列表
     */
    fun getGoodList(onSuccess: () -> Unit = {}, onFinish: () -> Unit = {}): AndroidScope {
        // The first block fetches goods over the network and the second reads the local DAO;
        // smartRequest chooses which block runs.
        return smartRequest({
            val goods = Get<List<Good>>("goods").await()
            // goodMap and the set maps are rebuilt from the server's list, as the local path does
            _goodMap.value.clear()
            _setCostMap.value.clear()
            _goodIdSetListMap.value.clear()
            _goodList.value = goods.onEach { setGoodMap(it) }
            onSuccess()
            onFinish()
        }, {
            Log.println(Log.INFO, "db", "storedb:${GlobalStore.db.value.toString()}")
            val data = GlobalStore.db.value?.goodDao()?.getGoodWithTagsAndTicketGoods()
            // With no database open, only onFinish runs: onSuccess is skipped and the list stays
            // as it was.
            if (data == null) {
                onFinish()
                return@smartRequest
            }

            Log.println(Log.INFO, "lifecircle", data.size.toString())

            // 清空商品映射和套票关联商品
            _goodMap.value.clear()
            _setCostMap.value.clear()
            _goodIdSetListMap.value.clear()
            _goodList.value = data.map {
                // A null or empty uuid is replaced by a random UUID, so every good built below has
                // a non-empty uuid.
                val uuid = (it.good.uuid?.ifEmpty { null } ?: UUID.randomUUID())
                // This test also covers an empty string, which gets a random one as above, so an
                // empty uuid is replaced in the database too.
                if (it.good.uuid.isNullOrEmpty()) {
                    val db = GlobalStore.db.value
                    // The new uuid is written back, so the next load reads the same value and does
                    // not generate another.
                    db?.goodDao()?.updateGoodUUID(arrayOf(GoodOnlyUUID(it.good.id as Int, uuid.toString())))
                }
                // The id is cast with as Int, which throws if the stored id is not an Int.
                val good = Good(
                    id = it.good.id as Int,
                    name = it.good.name,
                    price = it.good.price,
                    remark = it.good.remark,
                    tags = it.tags.map { t -> Tag(t.name, t.id) },
                    groupId = GlobalStore.groupId.value,
                    stock = it.good.stock,
                    ticketGoods = it.ticketGoods.map { td ->
                        TicketGood(
                            // 此处的good为占位用的good，ticketGoods在取的时候再取对应内容
                            id = td.id,
                            ticketId = td.ticketId,
                            number = td.number,
                            good = Good(
                                id = it.good.id,
                                groupId = GlobalStore.groupId.value,
                                name = it.good.name,
                                price = it.good.price,
                                stock = it.good.stock,
                                remark = it.good.remark,
                                img = it.good.img,
                                setIds = it.good.setIds,
                                uuid = uuid.toString()
                            ),
                            goodId = it.good.id
                        )
                    },
                    img = it.good.img,
                    setIds = it.good.setIds,
                    uuid = uuid.toString()
                )
                setGoodMap(good)
                good
            }.toMutableStateList()
            onSuccess()
            onFinish()
        })
    }

    /**
     * ## addGood
     * Add a good to the database or server.
     *
     * @param good The good to be added.
     */
    fun addGood(good: GoodDto, onSuccess: (Good) -> Unit = {}): AndroidScope {
        return smartRequest({
            // The GoodDto is serialized to JSON and sent as the POST body; the response is decoded
            // as the created Good.
            val addedGood = Post<Good>("goods") {
                setBody(
                    Json.encodeToString(
                        GoodDto.serializer(),
                        good
                    ).toRequestBody("application/json; charset=utf-8".toMediaType())
                )
            }.await()
            // Reloads the whole list so that the new good and its set links appear in the maps;
            // the returned scope is not awaited before onSuccess is called.
            getGoodList()
            onSuccess(addedGood)
        }, {
            addGoodFallback(good, onSuccess)
        })
    }

    /**
     * Both blocks hand off to update helpers outside this class, passing along the id, the DTO and
     * the callback.
     */
    fun updateGood(id: Int, good: GoodDto, onSuccess: (Good) -> Unit = {}): AndroidScope {
        return smartRequest({
            updateGoodRequest(id, onSuccess, good)
        }, {
            updateGoodFallback(good, id, onSuccess)
        })
    }

    /**
     * ## deleteGood
     * Delete a good from the database or server.
     */
    fun deleteGood(id: Number, onSuccess: (Good) -> Unit = {}): AndroidScope {
        return smartRequest({
            deleteGoodRequest(id, onSuccess)
        }, {
            deleteGoodFallback(id, onSuccess)
        })
    }

    /**
     * ## updateTicketGood
     * Update the number of a ticket good in the loaded good list.
     *
     * @param ticketGood The ticket good to be updated.
     */
    fun updateTicketGood(ticketGood: TicketGood, num: Int) {
        // This changes nothing when no loaded good has ticketGood.goodId.
        val good = _goodList.value.firstOrNull { it.id == ticketGood.goodId }
        val ticketGoods = good?.ticketGoods?.toMutableList()
        val target = ticketGoods?.firstOrNull { it.id == ticketGood.id }
        // toMutableList copies only the list, so this sets number on the same TicketGood object
        // that the old list held.
        target?.number = num
        // Only the good's ticketGoods list is replaced: neither the _goodList value nor setCostMap
        // changes here.
        good?.ticketGoods = ticketGoods
    }

    /**
     * ## deleteTicketGood
     * Delete a ticket good from the loaded good list.
     *
     * @param ticketGood The ticket good to be deleted.
     */
    fun deleteTicketGood(ticketGood: TicketGood) {
        val good = _goodList.value.firstOrNull { it.id == ticketGood.goodId }
        val ticketGoods = good?.ticketGoods?.toMutableList()
        // Every entry with a matching id is removed; when nothing matches, the list is reassigned
        // unchanged.
        ticketGoods?.removeIf { it.id == ticketGood.id }
        good?.ticketGoods = ticketGoods
    }

    /**
     * ## addTicketGood
     * Add a ticket good to the loaded good list.
     *
     * @param ticketGood The ticket good to be added.
     */
    fun addTicketGood(ticketGood: TicketGood) {
        val good = _goodList.value.firstOrNull { it.id == ticketGood.goodId }
        val ticketGoods = good?.ticketGoods?.toMutableList()
        // The entry is appended without any check for an existing entry with the same id.
        ticketGoods?.add(ticketGood)
        good?.ticketGoods = ticketGoods
    }

    /**
     * triggerCheckboxes
     * Toggles the visibility of checkboxes for goods.
     */
    fun triggerCheckboxes() {
        // The selection is cleared whenever checkboxes are hidden, so leaving check mode always
        // drops the checked goods.
        _showCheckboxes.value = !_showCheckboxes.value
        if (!_showCheckboxes.value) {
            _checkedList.value.clear()
        }
    }

    /**
     * exitCheckMode
     * Hides the checkboxes and discards every selection.
     */
    fun exitCheckMode() {
        // Toggles only while checkboxes are shown, so calling it when they are already hidden does
        // nothing.
        if (_showCheckboxes.value) triggerCheckboxes()
    }

    /**
     * ifChecked
     * Checks if the provided good has been selected.
     */
    fun ifChecked(good: Good): Boolean {
        // Matching uses contains, which compares with the Good's equals.
        return _checkedList.value.contains(good)
    }

    /**
     * check
     * Marks or unmarks the provided good as checked.
     */
    fun check(checked: Boolean, good: Good) {
        // Checking set 7 with setIds "3,5" adds 7, then 3 and 5 if goodMap has them and they are
        // not already checked. Unchecking 3 removes 3 and every checked set that contains it, so 7
        // goes but 5 stays.
        if (checked) {
            // Unlike the member goods below, the good itself is added without a contains check, so
            // checking it twice stores it twice.
            _checkedList.value.add(good)
            // 如果是套票，将其中包含的商品也加入选中列表
            if (!good.setIds.isNullOrEmpty()) {
                val setIds = good.setIds.split(",")
                setIds.forEach {
                    val g = _goodMap.value[it.toInt()]
                    if (g != null
                        && !_checkedList.value.contains(g)
                    ) {
                        _checkedList.value.add(g)
                    }
                }
            }
        } else {
            // remove deletes only the first matching entry.
            _checkedList.value.remove(good)
            // 取消选中商品时，将包含该商品的套票也从选中列表中移除
            if (_goodIdSetListMap.value.containsKey(good.id)) {
                _goodIdSetListMap.value[good.id]?.map { id -> _goodMap.value[id] }?.forEach {
                    if (it != null && _checkedList.value.contains(it)) {
                        _checkedList.value.remove(it)
                    }
                }
            }
        }
    }

    /**
     * checkAll
     * Checks all goods, or unchecks them if all are already checked.
     */
    fun checkAll() {
        // Compares counts only: when fewer are checked than listed, every good not yet checked is
        // added.
        if (_checkedList.value.count() < _goodList.value.count()) {
            // The filter keeps the goods not yet checked, so goods that are already selected are
            // not added a second time.
            _checkedList.value.addAll(_goodList.value.filter { it !in _checkedList.value })
        } else {
            // removeAll drops every checked entry that matches a listed good, including repeats.
            _checkedList.value.removeAll(_goodList.value)
        }
    }

    /**
     * The parser ignores unknown keys, and coerceInputValues substitutes defaults for some invalid
     * values. On any decoding failure, onFailure runs and null is returned.
     */
    fun convertQr(data: String, onFailure: () -> Unit = {}): List<SyncGood>? {
        val json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }
        return runCatching {
            json.decodeFromString<ArrayList<SyncGood>>(data)
        }.onFailure { onFailure() }.getOrNull()
    }

    fun syncGoods(
        syncGoods: List<SyncGood>,
        existTags: List<String>,
        onSuccess: (List<Long>) -> Unit
    ) {
        // The request slot receives syncGoodsEmptyAction, and the fallback runs the local sync
        // transaction.
        asyncSmartRequest(syncGoodsEmptyAction, {
            syncGoodsFallback(syncGoods, existTags, onSuccess)
        })
    }

    /**
     * These private wrappers pass arguments, and where needed the model or the coroutine scope, in
     * the order that the helpers outside this class expect.
     */
    private suspend fun addGoodFallback(good: GoodDto, onSuccess: (Good) -> Unit) = addGoodSave(good, onSuccess)

    private suspend fun CoroutineScope.updateGoodRequest(id: Int, onSuccess: (Good) -> Unit, good: GoodDto) =
        updateGoodPost(id, this@GoodsModel, onSuccess, good)

    private suspend fun CoroutineScope.updateGoodFallback(good: GoodDto, id: Int, onSuccess: (Good) -> Unit) =
        updateGoodLocal(good, id, this@GoodsModel, onSuccess)

    private suspend fun CoroutineScope.deleteGoodRequest(id: Number, onSuccess: (Good) -> Unit) =
        deleteGoodRemote(this, id, onSuccess)

    private suspend fun deleteGoodFallback(id: Number, onSuccess: (Good) -> Unit) = deleteGoodLocal(id, onSuccess)

    private suspend fun syncGoodsFallback(syncGoods: List<SyncGood>, existTags: List<String>, onSuccess: (List<Long>) -> Unit) =
        syncGoodsTransaction(syncGoods, onSuccess, this, existTags)

    /**
     *
     * @param data 解析它的数据
     * @param onError 解析不成功时的回调
     */
    fun syncGoodsViaQr(
        data: String,
        existTags: List<String>,
        onError: () -> Unit,
        onSuccess: (List<Long>) -> Unit
    ) {
        // When decoding fails, onError has already run through convertQr and no sync is started.
        convertQr(data, onError)?.let { syncGoods(it, existTags, onSuccess) }
    }

}
