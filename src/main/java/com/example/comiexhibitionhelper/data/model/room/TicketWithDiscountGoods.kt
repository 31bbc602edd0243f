package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

// 与DiscountTicketGood进行关联查询的一对多查询
data class TicketWithDiscountGoods(
    @Embedded
    val ticket: Ticket,
    @Relation(
        parentColumn = "id",
        entityColumn = "ticketId"
    )
    val discountTicketGoods: List<DiscountTicketGood>
)
