/*
 * Keeps the ticket list for the statistics screen, with its sort key, sort direction, selected tab
 * and list scroll state, and exposes each as a read-only StateFlow. Loading and deleting go
 * through smartRequest, which is given one block that calls the HTTP "tickets" endpoint and
 * another that uses the local Room ticketDao. Local rows are rebuilt into the same Ticket models
 * that the server returns. The init block watches GlobalStore settings so the list is cleared, and
 * usually reloaded, whenever the data source changes. Every change replaces the list with a new
 * one, so collectors see each update.
 */
package com.example.comiexhibitionhelper.data.model

import androidx.compose.foundation.lazy.LazyListState
import androidx.lifecycle.ViewModel
import com.drake.net.Delete
import com.drake.net.Get
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.model.room.TicketOnlySetRemark
import com.example.comiexhibitionhelper.service.smartRequest
import com.example.comiexhibitionhelper.service.watch
import com.example.comiexhibitionhelper.ui.pages.statistics.TicketsSort
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class Statistics : ViewModel() {
    init {
        getTicketList()

        // A blank remote address clears the list without reloading it.
        watch(GlobalStore.remoteDatabaseAddress) { new, _ ->
            clearTicketList()
            if (new.isNotEmpty())
                getTicketList()
        }
        watch(GlobalStore.db) { _, _ ->
            clearTicketList()
            getTicketList()
        }
        // A type change only clears the list, and no reload is started here.
        watch(GlobalStore.databaseType) { _, _ ->
            clearTicketList()
        }
    }

    private val _ticketList = MutableStateFlow(listOf<Ticket>())
    val ticketList = _ticketList.asStateFlow()
    /**
     * It is held in the ViewModel rather than remembered in a composable, so the scroll position
     * lasts as long as the ViewModel does.
     */
    val ticketListState = LazyListState()
    private val _sortBy = MutableStateFlow(TicketsSort.Id.value)
    val sortBy = _sortBy.asStateFlow()
    private val _increase = MutableStateFlow(true)
    val increase = _increase.asStateFlow()
    private val _selectTabIndex = MutableStateFlow(0)
    val selectTabIndex = _selectTabIndex.asStateFlow()

    fun clearTicketList() {
        _ticketList.value = listOf()
    }

    /**
     * onSuccess runs only after the list has been assigned. In the local block, a missing database
     * or DAO returns early, so the old list stays and onSuccess is never called.
     */
    fun getTicketList(onSuccess: () -> Unit = {}): AndroidScope = smartRequest({
        _ticketList.value = Get<List<Ticket>>("tickets").await()
        onSuccess()
    }, db@{
        val res = GlobalStore.db.value?.ticketDao()?.findAllWithGoodsAndDiscounts() ?: return@db

        // Each joined row becomes a Ticket tagged with the current GlobalStore.groupId. The id
        // cast throws if a stored ticket has no id.
        _ticketList.value = res.map { data ->
            Ticket(
                data.ticket.id as Int,
                null,
                GlobalStore.groupId.value,
                total = data.ticket.total,
                ticketGoods = data.ticketGoods.map {
                    // The Good is rebuilt from the joined good row, while the id comes from the
                    // ticket-good row.
                    TicketGood(
                        it.ticketGood.id,
                        null,
                        ticketId = data.ticket.id,
                        number = it.ticketGood.number,
                        good = Good(
                            it.ticketGood.goodId,
                            null,
                            groupId = GlobalStore.groupId.value,
                            name = it.good.name,
                            price = it.good.price,
                            setIds = it.good.setIds,
                            img = it.good.img,
                            uuid = it.good.uuid
                        ),
                        goodId = it.ticketGood.goodId,
                        remark = it.ticketGood.remark
                    )
                },
                createTime = data.ticket.createTime,
                remark = data.ticket.remark,
                customId = data.ticket.customId,
                reductionPrice = data.ticket.reductionPrice,
                discountTicketGoods = data.discountTicketGoods.map {
                    // Same as the ticket goods, but each entry also carries its discountId.
                    DiscountTicketGood(
                        it.discountTicketGood.id,
                        null,
                        ticketId = data.ticket.id,
                        number = it.discountTicketGood.number,
                        good = Good(
                            it.discountTicketGood.goodId,
                            null,
                            groupId = GlobalStore.groupId.value,
                            name = it.good.name,
                            price = it.good.price,
                            setIds = it.good.setIds,
                            img = it.good.img,
                            uuid = it.good.uuid
                        ),
                        goodId = it.discountTicketGood.goodId,
                        discountId = it.discountTicketGood.discountId,
                        remark = it.discountTicketGood.remark
                    )
                }
            )
        }

        onSuccess()
    })

    fun deleteTicket(id: Int, onSuccess: () -> Unit = {}): AndroidScope = smartRequest({
        Delete<Ticket>("tickets/${id}").await()
        // The list is reloaded after the server confirms the delete, so the removed ticket
        // disappears.
        getTicketList()

        onSuccess()
    }, {
        // The entity is built from the id and the current groupId. The let block, with the reload
        // and onSuccess, runs only when a database and DAO are present.
        GlobalStore.db.value?.ticketDao()?.deleteTicketAndTicketGoods(
            com.example.comiexhibitionhelper.data.model.room.Ticket(
                id,
                GlobalStore.groupId.value,
                -1.0,
                ""
            )
        )?.let {
            getTicketList()
            onSuccess()
        }
    })

    /**
     * If no ticket has this id, nothing changes. Otherwise a copy gets the new total and goods,
     * and a new list is assigned, so the old Ticket object is never modified.
     */
    fun updateTicketTotalAndNumber(id: Int, total: Double, ticketGoods: List<TicketGood>) {
        val tickets = _ticketList.value.toMutableList()
        val ticket = tickets.find { it.id == id }
        val index = tickets.indexOf(ticket)
        if (ticket != null) {
            tickets[index] = tickets[index].copy(total = total)

            tickets[index].ticketGoods = ticketGoods

            _ticketList.value = tickets
        }
    }

    fun switchIncrease() {
        _increase.value = !_increase.value
    }

    fun setSortBy(key: String) {
        _sortBy.value = key
    }

    /**
     * Returns the number that a ticket is ordered by, chosen from the current sortBy value. For
     * Number, goods with quantities 2 and 3 give 5.0, and discount goods are not counted. An
     * unknown key falls back to the id.
     */
    fun sort(item: Ticket, by: String): Double {
        return when (sortBy.value) {
            TicketsSort.Id.value -> item.id.toDouble()
            TicketsSort.Total.value -> item.total
            TicketsSort.Number.value -> {
                var n = 0
                item.ticketGoods.forEach {
                    n += it.number
                }
                n.toDouble()
            }

            else -> item.id.toDouble()
        }
    }

    /**
     * The index is stored as given, with no bounds check.
     */
    fun setTab(num: Int) {
        _selectTabIndex.value = num
    }

    fun editRemark(id: Int, remark: String, onSuccess: () -> Unit): AndroidScope = smartRequest({
        // Remarks are only stored in the local database
    }, {
        // The new remark is written as a single-element array. The list update and onSuccess
        // happen only if the database exists.
        GlobalStore.db.value?.ticketDao()
            ?.updateRemark(arrayOf(TicketOnlySetRemark(id, remark)))?.run {
            // A new list with a copy of the ticket is assigned, so the StateFlow emits the remark.
            _ticketList.value = _ticketList.value.map { v -> if (v.id == id) v.copy(remark = remark) else v }
            onSuccess()
        }
    })
}
