package com.example.comiexhibitionhelper.data.model

import com.drake.net.Get

object TicketsModel {

    // The first block loads the ticket from the server, the second one from the local database
    suspend fun getTicketById(
        id : Int,
        onSuccess: (data: Ticket) -> Unit
    ) = net({
        // The server reply is passed to the same callback as the local fallback, so callers cannot
        // tell which source answered.
        var data = Get<Ticket>("tickets/$id").await()
        onSuccess(data)
    }, {
        // A null db skips the lookup entirely, so onSuccess is never called rather than being
        // called with an empty ticket.
        val db = GlobalStore.db.value
        val tickets = db?.ticketDao()?.findByIdsWithGood(listOf(id))
        // No matching row leaves the callback uncalled, so callers must not wait on it for a
        // result.
        if (!tickets.isNullOrEmpty()){
            // Only one id is queried, so at most the first row is relevant.
            val data = tickets[0]
            // The rebuilt ticket takes its groupId from GlobalStore, not from the stored row.
            onSuccess(Ticket(
                id = data.ticket.id as Int,
                null,
                groupId = GlobalStore.groupId.value,
                total = data.ticket.total,
                ticketGoodAndGoods = data.ticketGoods.map {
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
    })
}
