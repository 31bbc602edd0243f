/*
 * Room relation result pairing a Ticket with every TicketGood whose ticketId equals the ticket's
 * id.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

data class TicketAndTicketGood(
    @Embedded val ticket: Ticket,
    @Relation(
        parentColumn = "id",
        entityColumn = "ticketId"
    )
    val ticketGoods: List<TicketGood>,
)
