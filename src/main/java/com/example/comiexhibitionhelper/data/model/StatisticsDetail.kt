/*
 * ViewModel that holds the goods lines of one selected ticket, plus that ticket's discount lines,
 * as state flows for a Compose screen. A caller first picks a ticket with setTicket and then loads
 * its lines with getTicketGoodList. Loading and each change (update, add, delete) hand
 * smartRequest two variants: an HTTP call and a local Room query. Every change then reloads the
 * list before it runs the caller's callback. The selected ticket is shared state that the database
 * variants dereference with !!, so a ticket must be set first. The init watchers reset all of this
 * state.
 */
package com.example.comiexhibitionhelper.data.model

import androidx.compose.foundation.lazy.LazyListState
import androidx.lifecycle.ViewModel
import com.drake.net.Delete
import com.drake.net.Get
import com.drake.net.Post
import com.example.comiexhibitionhelper.service.smartRequest
import com.example.comiexhibitionhelper.service.watch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class StatisticsDetail : ViewModel() {

    init {
        // Any change of data source invalidates the loaded ticket goods
        watch(GlobalStore.remoteDatabaseAddress) { _, _ ->
            clearTicketGoodList()
        }
        watch(GlobalStore.db) { _, _ ->
            clearTicketGoodList()
        }
        watch(GlobalStore.databaseType) { _, _ ->
            clearTicketGoodList()
        }
    }

    /**
     * Goods lines of the selected ticket; each load replaces the whole list rather than merging
     * into it.
     */
    private val _ticketGoodList = MutableStateFlow<List<TicketGood>>(listOf())
    val ticketGoodList = _ticketGoodList.asStateFlow()
    /**
     * Kept in the ViewModel so the list's scroll position lives as long as the ViewModel, not the
     * composable.
     */
    val ticketGoodListState = LazyListState()

    /**
     * Only the database variant of getTicketGoodList fills this; the HTTP variant leaves it as it
     * was.
     */
    private val _discountTicketGoods = MutableStateFlow<List<DiscountTicketGood>>(listOf())
    val discountTicketGoods = _discountTicketGoods.asStateFlow()

    /**
     * Null means no ticket is selected; the remote URLs then interpolate a null id, and the
     * database variants throw on !!.
     */
    private val _ticket = MutableStateFlow<Ticket?>(null)
    val ticket = _ticket.asStateFlow()


    /**
     * Resets the selection and both lists together, so no stale lines remain from another ticket
     * or source; ticketGoodListState is not touched.
     */
    fun clearTicketGoodList() {
        _ticket.value = null
        _ticketGoodList.value = listOf()
        _discountTicketGoods.value = listOf()
    }

    /**
     * Only stores the ticket and calls onSuccess synchronously; loading its lines is a separate
     * getTicketGoodList call.
     */
    fun setTicket(ticket: Ticket, onSuccess: () -> Unit = {}) {
        _ticket.value = ticket
        onSuccess()
    }

    /**
     * onSuccess runs after the flows are set, so callers that chain on it see the reloaded data.
     */
    fun getTicketGoodList(onSuccess: () -> Unit = {}) =
        smartRequest(
            requestFunction = {
                _ticketGoodList.value = Get<List<TicketGood>>("ticket-goods/ticket-id/${_ticket.value?.id}").await()
                onSuccess()
            },
            dbFunction = {
                val result = GlobalStore.db.value?.ticketGoodDao()?.findByTicketId(_ticket.value!!.id)
                result?.let {
                    // Flattens each joined row into the API model; groupId comes from the current
                    // GlobalStore value rather than from the row, and goodId is taken from the
                    // good row's id.
                    _ticketGoodList.value = result.map { tgg ->

                        TicketGood(
                            id = tgg.ticketGood.id,
                            ticketId = tgg.ticketGood.ticketId,
                            number = tgg.ticketGood.number,
                            good = Good(
                                id = tgg.good.id!!,
                                groupId = GlobalStore.groupId.value,
                                name = tgg.good.name,
                                price = tgg.good.price,
                                stock = tgg.good.stock,
                                remark = tgg.good.remark,
                                setIds = tgg.good.setIds,
                                img = tgg.good.img,
                                uuid = tgg.good.uuid
                            ),
                            goodId = tgg.good.id,
                            remark = tgg.ticketGood.remark
                        )

                    }
                }
                val discountTicketGoodsResult = GlobalStore.db.value?.discountTicketGoodDao()?.findWithGoodsByTicketId(ticketId = _ticket.value!!.id)
                discountTicketGoodsResult?.let {
                    // Unlike the goods mapping above, goodId here is read from the discount row
                    // itself, and the discount id is carried over.
                    _discountTicketGoods.value = discountTicketGoodsResult.map{ dtgg ->
                        DiscountTicketGood(
                            id = dtgg.discountTicketGood.id,
                            ticketId = dtgg.discountTicketGood.ticketId,
                            number = dtgg.discountTicketGood.number,
                            good = Good(
                                id = dtgg.good.id!!,
                                groupId = GlobalStore.groupId.value,
                                name = dtgg.good.name,
                                price = dtgg.good.price,
                                stock = dtgg.good.stock,
                                remark = dtgg.good.remark,
                                setIds = dtgg.good.setIds,
                                img = dtgg.good.img,
                                uuid = dtgg.good.uuid
                            ),
                            goodId = dtgg.discountTicketGood.goodId,
                            discountId = dtgg.discountTicketGood.discountId,
                            remark = dtgg.discountTicketGood.remark
                        )
                    }
                }
                onSuccess()
            }
        )


    /**
     * Both variants reload the list before calling onSuccess. In the database variant that happens
     * only when the DAO call returns non-null, so with no open database the callback never runs.
     */
    fun updateTicketGoodNumber(id: Int, number: Int, onSuccess: () -> Unit = {}) =
        smartRequest(
            requestFunction = {
                Post<TicketGood>("ticket-goods/${id}") {
                    json("number" to number)
                }.await()

                getTicketGoodList {
                    onSuccess()
                }
            },
            dbFunction = {
                val result = GlobalStore.db.value?.ticketGoodDao()?.updateNumber(id, number, _ticket.value!!.id)

                result?.let {
                    getTicketGoodList {
                        onSuccess()
                    }
                }
            }
        )

    /**
     * The HTTP variant passes the server-returned line to onSuccess. The database variant builds a
     * partial line from the inserted row id (result.toInt()), with a Good that carries only id and
     * groupId.
     */
    fun addTicketGood(good: Good, number: Int, onSuccess: (ticketGood: TicketGood) -> Unit = {}) =
        smartRequest(
            requestFunction = {
                val ticketGood = Post<TicketGood>("ticket-goods") {
                    json(
                        "goodId" to good.id,
                        "number" to number,
                        "ticketId" to _ticket.value?.id
                    )
                }.await()
                getTicketGoodList {
                    onSuccess(ticketGood)
                }
            },
            dbFunction = {
                val result = GlobalStore.db.value?.ticketGoodDao()?.createAndUpdateTotal(
                    com.example.comiexhibitionhelper.data.model.room.TicketGood(null, _ticket.value?.id, number, good.id)
                )
                result?.let {
                    getTicketGoodList {
                        onSuccess(
                            TicketGood(
                                id = result.toInt(),
                                ticketId = _ticket.value?.id,
                                number = number,
                                good = Good(good.id, groupId = GlobalStore.groupId.value),
                                goodId = good.id
                            )
                        )

                    }
                }
            }
        )


    /**
     * The database variant hands deleteAndUpdateTotal a row whose number is 0 and goodId is -1;
     * only the id and the selected ticket's id come from real data. Both variants call onSuccess
     * only after the reload.
     */
    fun deleteTicketGood(id: Int, onSuccess: () -> Unit = {}) =
        smartRequest(
            requestFunction = {
                Delete<TicketGood>("ticket-goods/${id}").await()

                getTicketGoodList {
                    onSuccess()
                }
            },
            dbFunction = {
                val result = GlobalStore.db.value?.ticketGoodDao()?.deleteAndUpdateTotal(
                    com.example.comiexhibitionhelper.data.model.room.TicketGood(id, _ticket.value?.id, 0, -1)
                )

                result?.let {
                    getTicketGoodList {
                        onSuccess()
                    }
                }
            }
        )

}
