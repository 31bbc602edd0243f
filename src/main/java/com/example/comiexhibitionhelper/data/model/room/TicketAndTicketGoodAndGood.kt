/*
 * Room relation loading a Ticket with TicketGood rows matched on ticketId, each returned as
 * TicketGoodAndGood, so entity names TicketGood as the queried table.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

data class TicketAndTicketGoodAndGood(
    @Embedded val ticket: Ticket,
    @Relation(
        parentColumn = "id",
        entityColumn = "ticketId",
        entity = TicketGood::class,
    )
    val ticketGoods: List<TicketGoodAndGood>,
)
