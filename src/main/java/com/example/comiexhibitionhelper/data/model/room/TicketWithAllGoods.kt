/*
 * Groups a Ticket with its linked regular and discount goods as Room relation results.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Both relations pick child rows whose ticketId equals this ticket's id, read from the named
 * entity tables.
 */
data class TicketWithAllGoods (
    @Embedded val ticket: Ticket,
    @Relation(
        entity = TicketGood::class,
        parentColumn = "id",
        entityColumn = "ticketId"
    )
    val ticketGoods: List<TicketGoodAndGood>,

    @Relation(
        entity = DiscountTicketGood::class,
        parentColumn = "id",
        entityColumn = "ticketId"
    )
    val discountTicketGoods: List<DiscountTicketGoodAndGood>
)
