/*
 * Holds the shop's discount rules for the current group and works out which of them apply to a
 * ticket. Each load or change method hands smartRequest two blocks: one calls the HTTP "discounts"
 * endpoints, the other uses the Room DAO on GlobalStore.db scoped to GlobalStore.groupId. Both
 * paths finish by storing a list in the discountList flow or by refetching it, so the UI collects
 * that flow instead of the callback results. Watchers set up at construction clear and reload the
 * list whenever the database address, the database instance or the database type changes.
 * calculateDiscounts reads only the list that is already loaded, so it reflects whatever the last
 * fetch stored.
 */
package com.example.comiexhibitionhelper.data.model

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.toMutableStateList
import androidx.lifecycle.ViewModel
import com.drake.net.Delete
import com.drake.net.Get
import com.drake.net.Post
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.service.smartRequest
import com.example.comiexhibitionhelper.service.watch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class DiscountVM : ViewModel() {
    /**
     * Only this class writes the list; consumers see it read-only through discountList.
     */
    private var _discountList = MutableStateFlow<List<Discount>>(emptyList())
    val discountList = _discountList.asStateFlow()
    /**
     * Held in the ViewModel rather than a composable, so the discount list's scroll position
     * outlives recomposition.
     */
    val discountListState = LazyListState()

    init {
        // Starts loading as soon as the ViewModel is created, before any watcher fires.
        getDiscountList()

        // A new remote address first empties the list so old rows don't linger; it refetches only
        // for a non-empty address, so clearing the address leaves the list empty.
        watch(GlobalStore.remoteDatabaseAddress) { address, _ ->
            clearDiscountList()
            if (address.isNotEmpty()) getDiscountList()
        }
        watch(GlobalStore.db) { _, _ ->
            clearDiscountList()
            getDiscountList()
        }
        // A type switch only clears; reloading is left to the address or db watchers that follow
        // from the new type.
        watch(GlobalStore.databaseType) { _, _ ->
            clearDiscountList()
        }
    }

    fun clearDiscountList() {
        _discountList.value = emptyList()
    }

    /**
     * onSuccess runs only when a list was actually stored; onFinish runs after that on success,
     * and in the local path also when no database is open.
     */
    fun getDiscountList(
        onSuccess: () -> Unit = {},
        onFinish: () -> Unit = {}
    ): AndroidScope {
        return smartRequest({
            val discountList = Get<List<Discount>>("discounts").await()
            _discountList.value = discountList
            onSuccess()
            onFinish()
        }, {
            // Logs the current database object to show which instance the local load read.
            Log.println(Log.INFO, "db", "storedb:" + GlobalStore.db.value)
            // Stays null when no database is open, which the check below uses to skip the update.
            val discountList =
                GlobalStore.db.value?.discountDao()
                    ?.findAllWithGoodsByGroupId(GlobalStore.groupId.value)?.map {
                        // Turns each Room row joined with its optional good into the shared
                        // Discount model; a row with no good gets good = null.
                        Discount(
                            id = it.discount.id,
                            name = it.discount.name,
                            type = it.discount.type,
                            groupId = it.discount.groupId,
                            conditionPrice = it.discount.conditionPrice,
                            good = if (it.good == null) null else Good(
                                id = it.good.id as Int,
                                groupId = it.good.groupId,
                                name = it.good.name,
                                price = it.good.price,
                                stock = it.good.stock,
                                remark = it.good.remark,
                                img = it.good.img,
                                setIds = it.good.setIds,
                                uuid = it.good.uuid
                            ),
                            goodId = it.discount.goodId,
                            goodNum = it.discount.goodNum,
                            reductionPrice = it.discount.reductionPrice,
                            isActive = it.discount.isActive,
                            remark = it.discount.remark,
                        )
                    }?.toMutableStateList()
            // With no database the previous list is kept as is and only onFinish is signalled.
            if (discountList != null) {
                _discountList.value = discountList
                onSuccess()
                onFinish()
            } else onFinish()
        })
    }

    fun addDiscount(
        discount: DiscountDto,
        onSuccess: (Discount) -> Unit = {}
    ): AndroidScope {
        // onSuccess receives the discount as the server returns it, including its assigned id.
        return smartRequest({
            val discount = Post<Discount>("discounts") {
                body = Json.encodeToString(discount)
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
            }.await()
            // The refresh is started but not awaited, so onSuccess may run before discountList
            // holds the new row.
            getDiscountList()
            onSuccess(discount)
        }, {
            // The group always comes from GlobalStore.groupId, not from the DTO, so new rows land
            // in the group currently selected.
            val id = GlobalStore.db.value?.discountDao()?.create(
                com.example.comiexhibitionhelper.data.model.room.Discount(
                    name = discount.name,
                    type = discount.type,
                    groupId = GlobalStore.groupId.value,
                    conditionPrice = discount.conditionPrice,
                    goodId = discount.goodId,
                    goodNum = discount.goodNum,
                    reductionPrice = discount.reductionPrice,
                    isActive = discount.isActive,
                    remark = discount.remark,
                )
            )
            // A null id means no database was open; then neither the refresh nor onSuccess
            // happens.
            if (id != null) {
                getDiscountList()
                onSuccess(
                    Discount(
                        id = id.toInt(),
                        name = discount.name,
                        type = discount.type,
                        groupId = GlobalStore.groupId.value,
                        conditionPrice = discount.conditionPrice,
                        goodId = discount.goodId,
                        goodNum = discount.goodNum,
                        reductionPrice = discount.reductionPrice,
                        isActive = discount.isActive,
                        remark = discount.remark,
                    )
                )
            }
        })
    }

    fun updateDiscount(
        id: Int,
        discount: DiscountDto,
        onSuccess: (Discount) -> Unit = {}
    ): AndroidScope {
        return smartRequest({
            // Updates go through a POST to the id-specific path, not a PUT.
            val discount = Post<Discount>("discounts/${id}") {
                body = Json.encodeToString(discount)
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
            }.await()
            getDiscountList()
            onSuccess(discount)
        }, {
            // The Room entity is built positionally, so the argument order must match its
            // constructor.
            val res = GlobalStore.db.value?.discountDao()
                ?.update(
                    com.example.comiexhibitionhelper.data.model.room.Discount(
                        id,
                        discount.name,
                        discount.type,
                        GlobalStore.groupId.value,
                        discount.conditionPrice,
                        discount.goodId,
                        discount.goodNum,
                        discount.reductionPrice,
                        discount.isActive,
                        discount.remark,
                    )
                )
            if (res != null) {
                getDiscountList()
                onSuccess(
                    Discount(
                        id = id,
                        name = discount.name,
                        type = discount.type,
                        groupId = GlobalStore.groupId.value,
                        conditionPrice = discount.conditionPrice,
                        goodId = discount.goodId,
                        goodNum = discount.goodNum,
                        reductionPrice = discount.reductionPrice,
                        isActive = discount.isActive,
                        remark = discount.remark,
                    )
                )
            }
        })
    }

    fun deleteDiscount(
        id: Number,
        onSuccess: (Discount) -> Unit = {}
    ): AndroidScope {
        // On the remote path onSuccess gets the deleted discount as the server returns it.
        return smartRequest({
            val discount = Delete<Discount>("discounts/${id}").await()
            getDiscountList()
            onSuccess(discount)
        }, {
            // Only the id and group carry meaning here; the name, type and price arguments just
            // fill required constructor parameters.
            val res = GlobalStore.db.value?.discountDao()
                ?.delete(
                    com.example.comiexhibitionhelper.data.model.room.Discount(
                        id as Int, "", 1, GlobalStore.groupId.value,
                        0.0,
                    )
                )
            // The callback's Discount carries the same id and group with the same filler fields.
            if (res != null) {
                getDiscountList()
                onSuccess(
                    Discount(
                        id, "", 1,
                        groupId = GlobalStore.groupId.value, conditionPrice = 0.0,
                    )
                )
            }
        })
    }

    /**
     * Example: goods 2 × 30 and 1 × 50 give totalAmount 110; an active type-2 rule with
     * conditionPrice 100 and reduction 15 applies, while a type-1 rule needing 200 does not, so
     * the result is (no gift goods, 15.0, [the type-2 rule]).
     */
    fun calculateDiscounts(ticketGoods: List<TicketGood>): DiscountResult {
        // Inactive rules never count, even if their threshold is met.
        val activeDiscounts = _discountList.value.filter { it.isActive }
        val totalAmount = ticketGoods.sumOf { it.good.price * it.number }

        // Every threshold is checked against the same pre-discount total, so several rules can
        // apply at once.
        val applicable = activeDiscounts.filter { totalAmount >= it.conditionPrice }

        val updatedGoods = mutableListOf<DiscountTicketGood>()
        var totalReduction = 0.0

        // Types other than 1 and 2 stay in applicable but add nothing.
        applicable.forEach { discount ->
            when (discount.type) {
                // Each applicable type-1 rule adds its linked good with goodNum as the quantity; a
                // missing id is recorded as discountId 0.
                1 -> {
                    // 满赠
                    val updated = DiscountTicketGood(
                        good = discount.good as Good,
                        goodId = discount.good.id,
                        discountId = discount.id ?: 0,
                        discountName = "满赠商品",
                        number = discount.goodNum as Int
                    )
                    updatedGoods.add(updated)
                }

                // Reductions from all matching type-2 rules add up, and a null reductionPrice adds
                // nothing.
                2 -> {
                    // 满减
                    discount.reductionPrice?.let { reduction ->
                        totalReduction += reduction
                    }
                }
            }
        }
        // The reduction is null rather than 0.0 when nothing was taken off, so callers can tell
        // "no reduction" apart.
        return DiscountResult(
            updatedGoods,
            if (totalReduction > 0) totalReduction else null,
            applicable
        )
    }
}
