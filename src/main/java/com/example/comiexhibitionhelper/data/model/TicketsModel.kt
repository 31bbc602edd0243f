/*
 * ViewModel that holds the order being built at the counter: the chosen goods, a per-good stock
 * cache, temporary stock values, the discount result and the tag list with its selection. Adding,
 * removing or changing an order line first moves the stock cache for the good and any set parts,
 * then recalculates discounts through the DiscountVM once one has been set. Requests go through
 * smartRequest, which gets a server block and a local database block. Saving a ticket clears the
 * order, and reset waits on the panel's animation state before it wipes everything. The tag lists
 * reload on creation and whenever the watched GlobalStore values change.
 */
package com.example.comiexhibitionhelper.data.model

import android.util.Log
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.toMutableStateList
import androidx.lifecycle.ViewModel
import com.drake.net.Get
import com.drake.net.Post
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood as DiscountTicketGoodRoom
import com.example.comiexhibitionhelper.data.model.room.GoodWithoutSetIds
import com.example.comiexhibitionhelper.data.model.room.Ticket as TicketRoom
import com.example.comiexhibitionhelper.data.model.room.TicketGood as TicketGoodRoom
import com.example.comiexhibitionhelper.service.smartRequest
import com.example.comiexhibitionhelper.service.watch
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.math.max
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class TicketsModel: ViewModel(){

    /**
     * Stays null until setDiscountVM is called, and while it is null autoCalculateDiscounts does
     * nothing.
     */
    private var discountVM: DiscountVM? = null

    // 已选中的商品
    private val _ticketGoodList = MutableStateFlow(mutableStateListOf<TicketGood>())
    /**
     * Observers get one SnapshotStateList, and most changes edit that list in place instead of
     * replacing the flow's value.
     */
    val ticketGoodList = _ticketGoodList.asStateFlow()
    /**
     * Shows or hides the order panel. addTicketGood sets the target to true, while removing the
     * last line, saving a ticket or calling reset sets it to false.
     */
    val animVisibleState = MutableTransitionState(false)
    /**
     * Scrolled back to index 0 each time a new line is put at the top of the order.
     */
    val ticketGoodListState = LazyListState()

    /**
     * Stores the VM and recalculates right away, so discounts that apply to lines chosen earlier
     * show up at once.
     */
    fun setDiscountVM(vm: DiscountVM){
        discountVM = vm
        calculateDiscounts(vm)
    }

    private fun autoCalculateDiscounts() {
        discountVM?.let { vm -> calculateDiscounts(vm) }
    }

    //点单上的最后一个商品
    private val _lastModifyTicketGoodId = MutableStateFlow<Int?>(null)
    val lastModifyTicketGoodId = _lastModifyTicketGoodId.asStateFlow()

    //库存缓冲池
    private val _stockCacheMap = MutableStateFlow(mutableStateMapOf<Int, Int>())
    /**
     * Exposed as the mutable flow itself. It counts the units per good id that order lines and
     * discount give-aways hold, including the parts of a set.
     */
    val stockCacheMap = _stockCacheMap

    // 临时存储的库存变化量
    private val _tempStockMap = MutableStateFlow(mutableStateMapOf<Int, Int>())
    /**
     * In this class it is only written through setTempStock.
     */
    val tempStockMap = _tempStockMap

    private val _discountTicketGoods = MutableStateFlow(mutableStateListOf<DiscountTicketGood>())
    val discountTicketGoods = _discountTicketGoods.asStateFlow()
    /**
     * Null means no reduction. finalTotal counts null as 0.
     */
    private val _reductionPrice = MutableStateFlow<Double?>(null)
    val reductionPrice = _reductionPrice.asStateFlow()

    fun setTempStock(id: Int, num: Int) {
        // Overwrites the value with an absolute number rather than adding a change.
        _tempStockMap.value[id] = num
    }

    fun setStockCache(id: Int, num: Int) {
        _stockCacheMap.value[id] = num
    }

    // Moves the stock cache of the good, and of each of its parts when it is a set, by change units.
    private fun moveStockCache(good: Good, change: Int) {
        (listOf(good.id) + (good.setIds?.takeIf { it.isNotEmpty() }?.split(",")?.map { it.toInt() } ?: emptyList())).forEach {
            // Keys the cache does not have yet start from 0. For good 5 with setIds "7,8" and
            // change 2, keys 5, 7 and 8 each go up by 2. Null or empty setIds touch only the good
            // itself, and a piece that is not a number makes toInt throw.
            _stockCacheMap.value[it] = (_stockCacheMap.value[it] ?: 0) + change
        }
    }

    fun calculateDiscounts(discountVM: DiscountVM) {
        // 1. 回滚上一轮折扣的临时扣减
        for (discountedGood in discountTicketGoods.value.toList()) {
            // Takes back the units that the previous discount result added, clamped at 0. A cache
            // value of 3 with 5 earlier discount units becomes 0.
            val current = _stockCacheMap.value[discountedGood.goodId] ?: 0
            _stockCacheMap.value[discountedGood.goodId] = max(0, current - discountedGood.number)
        }

        // 2. 计算新折扣结果
        val discountResult = discountVM.calculateDiscounts(_ticketGoodList.value)

        // 3. 将新的折扣扣减加回去
        discountResult.discountTicketGoods.forEach { discountedGood ->
            val current = _stockCacheMap.value[discountedGood.goodId] ?: 0
            // Added without a clamp, so this step and step 1 stay symmetric as long as nothing
            // else moved the cache in between.
            _stockCacheMap.value[discountedGood.goodId] = current + discountedGood.number
        }

        // 4. 保存新的折扣项目
        _discountTicketGoods.value = discountResult.discountTicketGoods.toMutableStateList()
        // Saved right after the list so that finalTotal and the discount list describe the same
        // calculation.
        _reductionPrice.value = discountResult.reductionPrice

        //刷新
        if(_discountTicketGoods.value.isNotEmpty()){
            _discountTicketGoods.value = mutableStateListOf<DiscountTicketGood>().apply { addAll(_discountTicketGoods.value) }
        }
    }

    // 扣除优惠后的总价，不低于 0
    val finalTotal: Double
        get() = _ticketGoodList.value.sumOf {
            // Lines of 2 × 10 and 1 × 5 give 25. With a reduction of 30 the result is clamped to
            // 0, and with a null reduction it stays 25.
            it.number * it.good.price
        }.let { originalTotal ->
            max(0.0, originalTotal - (_reductionPrice.value ?: 0.0))
        }

    /**
     * 将 good 加入已选列表。
     * 如果已存在，数量 +1，否则新建 TicketGood。
     * @param good 要添加的商品
     */
    fun addTicketGood(
        good: Good,
    ){

        // While the panel is animating toward hidden, a tap is dropped if the order has fewer than
        // two lines. For example, a tap during the close animation after the last line was removed
        // is ignored.
        if (!animVisibleState.isIdle && !animVisibleState.targetState){
            if (_ticketGoodList.value.size<2)return
        }

        val list = _ticketGoodList.value

        // 如果已存在，则数量 +1
        val existingIndex = list.indices.firstOrNull { list[it].goodId == good.id }

        if(existingIndex != null){
            // Putting a copy in the slot, rather than changing the element in place, makes the
            // state list register a change.
            list[existingIndex] = list[existingIndex].copy().apply{
                number += 1
            }
        }else{
            // 否则新建 TicketGood，数量为 1
            list.add(
                0,
                TicketGood(
                    null,
                    null,
                    null,
                    1,
                    good,
                    good.id
                )
            )

            // 自动滚动到第一项
            scope {
                // The animation needs a frame clock, which only the UI dispatcher's context holds.
                withContext(AndroidUiDispatcher.Main) { ticketGoodListState.animateScrollToItem(0) }
            }
        }

        // Both branches end here. The panel is shown, one unit is moved into the cache for the
        // good and its set parts, and then discounts are recalculated.
        scope {
            if (!animVisibleState.targetState){
                animVisibleState.targetState = true
            }
            //append goods to stockCache (a set's parts too)
            moveStockCache(good, 1)

            autoCalculateDiscounts()
        }
    }



    /**
     * 直接根据 good id 设置 lastModifyGoodId
     */
    fun setLastModifyGoodId(id: Int) {
        // The value is taken as given. No check is made that the id is in the order.
        _lastModifyTicketGoodId.value = id
    }

    /**
     * onSuccess defaults to a no-op, and the AndroidScope that smartRequest returns is handed back
     * to the caller.
     */
    fun getTicketById(
        id: Int,
        onSuccess: (ticket: Ticket)->Unit = {},
    ): AndroidScope = smartRequest(
        getTicketByIdRequest(
            id = id,
            onSuccess = onSuccess,
        ),
        getTicketByIdFallback(
            id,
            onSuccess
        )
    )

    // The first block loads the ticket from the server, the second one from the local database
    private fun getTicketByIdRequest(
        id : Int,
        onSuccess: (data: Ticket) -> Unit
    ): suspend CoroutineScope.() -> Unit = {
        onSuccess(Get<Ticket>("tickets/$id").await())
    }

    /**
     * Only the first row found is used. If the database is missing or returns no row, onSuccess is
     * never called. The `as Int` casts need non-null ids.
     */
    private fun getTicketByIdFallback(
        id : Int,
        onSuccess: (data: Ticket) -> Unit
    ): suspend CoroutineScope.() -> Unit = {
        val db = GlobalStore.db.value
        val tickets = db?.ticketDao()?.findByIdsWithGood(listOf(id))
        if (!tickets.isNullOrEmpty()){
            val data = tickets[0]
            onSuccess(Ticket(
                id = data.ticket.id as Int,
                null,
                groupId = GlobalStore.groupId.value,
                total = data.ticket.total,
                ticketGoods = data.ticketGoods.map {
                    TicketGood(
                        id = it.ticketGood.id,
                        null,
                        ticketId = it.ticketGood.ticketId,
                        number = it.ticketGood.number,
                        good = Good(
                            id = it.good.id as Int,
                            null,
                            0,
                            name = it.good.name,
                            price = it.good.price,
                            stock = it.good.stock,
                            remark = it.good.remark,
                            img = it.good.img,
                            setIds = it.good.setIds,
                            uuid = it.good.uuid
                        ),
                        goodId = it.ticketGood.goodId,
                        remark = it.ticketGood.remark,
                    )
                },
                createTime = data.ticket.createTime,
                remark = data.ticket.remark,
                customId = data.ticket.customId
            ))
        }
    }

    fun saveTicket(

        onSuccess: (id: Int,ticket: Ticket)->Unit = {_,_ ->}
    ): AndroidScope = smartRequest({
        // The body sends each line's goodId, number and unit price, and onSuccess receives the
        // ticket that the server returns.
        val ticket = Post<Ticket>("tickets"){
            setBody(Json.encodeToString(SaveTicketsDto(
                _ticketGoodList.value.map {
                    TicketGoodDto(it.goodId, it.number, it.good.price)
                }
            )).toRequestBody("application/json; charset=utf-8".toMediaType()))
        }.await()
        // This branch clears the lines and hides the panel but leaves the discount list, the
        // reduction and the stock cache as they were.
        _ticketGoodList.value.clear()
        animVisibleState.targetState = false
        onSuccess(ticket.id, ticket)
    }, {

        // Local path: the row stores the discounted total.
        val finalPrice = finalTotal

        // Local ticket rows carry only the number and goodId of each line.
        val goods = _ticketGoodList.value.map {
            TicketGoodRoom(number = it.number, goodId = it.goodId)
        }
        // Device local time in the system time zone, stored as its toString form.
        val createAt: LocalDateTime = Clock.System
            .now()
            .toLocalDateTime(TimeZone.currentSystemDefault())
        // ticketId is null when there is no database or DAO. In that case the block returns early,
        // and the order is not cleared and onSuccess is not called.
        val ticketId = GlobalStore.db.value?.ticketDao()
            ?.insert(TicketRoom(total = finalPrice, createTime = createAt.toString(), reductionPrice = _reductionPrice.value), goods)

        if(ticketId == null ) return@smartRequest

        // Snapshots are taken here because the live state is cleared below, and the returned
        // Ticket still needs the lines and discounts.
        val ticketGoodList = _ticketGoodList.value.toList()
        val discountTicketGoods = _discountTicketGoods.value.toList()
        val reductionPrice = _reductionPrice.value

        if(_discountTicketGoods.value.isNotEmpty()){
            val discountTicketGoodRoomList = _discountTicketGoods.value.map {
                // Each discount row is tied to the new ticket through ticketId converted with
                // toInt.
                DiscountTicketGoodRoom(ticketId = ticketId.toInt(), number = it.number, goodId = it.goodId, discountId = it.discountId, remark = it.remark)
            }
            GlobalStore.db.value?.discountTicketGoodDao()?.createMultiple(*discountTicketGoodRoomList.toTypedArray())

            // Only goods given away by a discount have their stock lowered here, from the stored
            // row's current stock, clamped at 0; stock for the ordered goods is not updated in this
            // branch.
            for (discountTicketGood in _discountTicketGoods.value){
                // Goods that are not in the local database are skipped instead of ending the loop.
                val good = GlobalStore.db.value?.goodDao()?.findGoodById(discountTicketGood.good.id) ?: continue
                GlobalStore.db.value?.goodDao()?.updateGood(GoodWithoutSetIds(
                    id = good.id as Int,
                    groupId = good.groupId,
                    remark = good.remark,
                    price = good.price,
                    stock = max(0, good.stock - discountTicketGood.number),
                    name = good.name,
                    img = good.img,
                    uuid = good.uuid
                ))
            }
        }

        // Unlike the server branch, this one also resets the discounts and the reduction. The
        // stock cache is still left as it was.
        _ticketGoodList.value.clear()
        _discountTicketGoods.value = mutableStateListOf()
        _reductionPrice.value = null
        animVisibleState.targetState = false
        onSuccess(ticketId.toInt(), Ticket(
            ticketId.toInt(),
            null,
            null,
            finalPrice,
            ticketGoodList,
            createAt.toString(),
            discountTicketGoods = discountTicketGoods,
            reductionPrice = reductionPrice
        ))
    })

    /**
     * The good is expected to be in the order. If it is not, index is -1 and list[-1] throws.
     */
    fun removeTicketGood(ticketGood: TicketGood) {
        val list = _ticketGoodList.value
        val index = list.indexOfFirst { it.goodId == ticketGood.goodId }
        val removed = list[index]
        list.remove(removed)

        // Takes the line's units off the cache of the good (and of a set's parts); units that
        // other lines or discounts hold stay counted.
        moveStockCache(removed.good, -removed.number)

        // Only the removal of the last line hides the panel.
        if (list.isEmpty()) {
            // 列表为空，说明是删除最后一个商品，执行退出/关闭动画逻辑
            scope {
                animVisibleState.targetState = false
                // 等待弹窗关闭动画完成
                awaitFrame()
                while (animVisibleState.targetState) {
                    awaitFrame()
                }
            }
        }
        // Runs after the list and the cache have changed, so discounts are computed from the
        // smaller order.
        autoCalculateDiscounts()
    }


    /**
     * Expects number to be the new absolute quantity. The cache of the good (and of a set's parts)
     * moves by the change, so units that other lines or discounts hold stay counted.
     */
    fun updateTicketGoodNumber(ticketGood: TicketGood, number: Int) {
        // An unknown good only logs a warning and returns, leaving the cache and discounts
        // untouched.
        val index = _ticketGoodList.value.indexOfFirst { it.goodId == ticketGood.goodId }
        if (index == -1) {
            Log.w("TicketsModel", "未找到 TicketGood: ${ticketGood.goodId}, 数量: $number")
            return
        }


        // 1. 核心逻辑：创建一个更新后的 TicketGood 副本
        val updatedObj = ticketGood.copy().apply {
            this.number = number
        }
        // The change is read before the line is replaced. Going from 3 to 5 moves the cache by +2
        // for the good and each set part. Swapping these two steps would make the change 0.
        moveStockCache(ticketGood.good, number - _ticketGoodList.value[index].number)
        // 2. 更新 StateFlow 中的状态（用 MutableList 中的元素替换旧对象）
        _ticketGoodList.value[index] = updatedObj

        // Discounts follow the new quantity.
        autoCalculateDiscounts()
    }


    /**
     * Loads tags at once. When the remote address becomes empty, the tags are only cleared. A
     * change of database clears and reloads them, and a change of database type clears them and
     * resets the whole order.
     */
    init {
        getTagList()
        watch(GlobalStore.remoteDatabaseAddress){ new, _ ->
            clearTagList()
            if (new.isNotEmpty()){
                getTagList()
            }
        }
        watch(GlobalStore.db){ _,_ ->
            clearTagList()
            getTagList()
        }
        watch(GlobalStore.databaseType){ _,_ ->
            clearTagList()
            reset()
        }
    }

    /**
     * Holds only the tags that have goods, while fullTagList keeps all of them.
     */
    private val _tagList = MutableStateFlow<List<Tag>>(emptyList())
    val tagList = _tagList.asStateFlow()

    // 完整的标签列表（包括没有商品的标签）
    private val _fullTagList = MutableStateFlow<List<Tag>>(emptyList())
    val fullTagList = _fullTagList.asStateFlow()

    val tagListState = LazyListState()
    // 选中的标签
    private val _selectedTagList = MutableStateFlow(mutableStateListOf<Tag>())
    val selectedTagList = _selectedTagList.asStateFlow()


    /**
     * False means single selection.
     */
    private val _multipleTags = MutableStateFlow(false)
    val multipleTags = _multipleTags.asStateFlow()

    fun clearTagList(){
        _selectedTagList.value.clear()
        _tagList.value = emptyList()
        _fullTagList.value = emptyList()
    }

    fun getTagList() = smartRequest(
        {
            val tags = Get<List<Tag>>("tag") {
                // The server returns each tag with its goods list, and the filter below relies on
                // that list.
                param("hasGoods",false)
            }.await()
            // 过滤掉没有商品的标签，主页面只显示有商品的标签
            _tagList.value = tags.filter { it.goods.isNotEmpty() }
            _fullTagList.value = tags
        },
        {
            // 从本地数据库读取标签及其商品
            val tags = GlobalStore.db.value?.tagDao()?.getTagWithGoods()?.map { tagWithGoods ->
                Tag(
                    tagWithGoods.tag.name,
                    tagWithGoods.tag.id,
                    tagWithGoods.goods.map { good ->
                        Good(
                            good.id as Int,
                            null,
                            GlobalStore.groupId.value,
                            good.name,
                            good.price,
                            good.stock,
                            good.remark
                        )
                    }
                )
            }
            // With no database, both lists keep whatever they held before.
            if (tags != null) {
                // 过滤掉没有商品的标签，主页面只显示有商品的标签
                _tagList.value = tags.filter { it.goods.isNotEmpty() }
                _fullTagList.value = tags
            }
        }
    )

    /**
     * 选择标签
     * @param tag 要选择的标签
     */
    fun selectTag(tag: Tag){

        // In single mode with [A, B] selected, tapping A leaves [A]. Tapping A when only [A] is
        // selected empties the selection. In multiple mode a tap toggles the tag.
        if (!_selectedTagList.value.contains(tag)){

            //单选
            if (!_multipleTags.value){
                // Replacing the list, rather than clearing it, drops any earlier selection in one
                // emission.
                _selectedTagList.value = mutableStateListOf(tag)
                return
            }
            //多选直接添加
            _selectedTagList.value.add(tag)

        }else{
            //非多选且选中多个时，选中当前标签
            if (!_multipleTags.value &&_selectedTagList.value.size>1 ){
                _selectedTagList.value = mutableStateListOf(tag)
            }else{
                //多选或只有一个且选中的情况才取消选中
                _selectedTagList.value.remove(tag)
            }
        }
    }

    /**
     * 开关多选
     */
    fun switchMultipleTags(){
        // The current selection is kept when the mode changes.
        _multipleTags.value = !_multipleTags.value
    }

    /**
     * 创建新标签
     * @param name 标签名称
     * @param onSuccess 成功后的回调
     */
    fun createTag(name: String, onSuccess: () -> Unit = {}) = smartRequest({
        // Once the tag is created, the tag list is requested again and then onSuccess is called.
        Post<Tag>("tag") {
            json("name" to name)
        }.await()
        // 重新获取标签列表
        getTagList()
        onSuccess()
    }, createTagFallback(name, this, onSuccess))

    /**
     * 删除标签
     * @param id 标签ID
     * @param onSuccess 成功后的回调
     */
    fun deleteTag(id: Int, onSuccess: () -> Unit = {}) = smartRequest(deleteTagRequest(id, this, onSuccess), deleteTagFallback(id, this, onSuccess))

    /**
     * Returns the local-database block that smartRequest gets, passing this model along.
     */
    private fun createTagFallback(name: String, model: TicketsModel, onSuccess: () -> Unit): suspend CoroutineScope.() -> Unit =
        { createTagInDatabase(name, model, onSuccess) }

    private fun deleteTagRequest(id: Int, model: TicketsModel, onSuccess: () -> Unit): suspend CoroutineScope.() -> Unit =
        { deleteTagAndRefresh(id, model, onSuccess) }

    private fun deleteTagFallback(id: Int, model: TicketsModel, onSuccess: () -> Unit): suspend CoroutineScope.() -> Unit =
        { deleteTagFromDatabase(id, model, onSuccess) }

    // 关闭弹窗后清空点单、选中标签、库存缓存和折扣
    fun reset(){
        // The clearing happens inside the coroutine only after the target has stayed false, so the
        // panel's contents do not vanish while it is still visible. tempStockMap is not cleared.
        animVisibleState.targetState = false
        scope {
            // 等待弹窗关闭动画完成
            awaitFrame()
            while (animVisibleState.targetState) {
                awaitFrame()
            }
            _ticketGoodList.value.clear()
            _selectedTagList.value.clear()
            _stockCacheMap.value.clear()
            _discountTicketGoods.value = mutableStateListOf()
            _reductionPrice.value = null
        }
    }

    /**
     * Only the stock cache is emptied. Order lines and discounts stay, and they keep their units.
     */
    fun clearStock(){
        _stockCacheMap.value.clear()
    }

}
