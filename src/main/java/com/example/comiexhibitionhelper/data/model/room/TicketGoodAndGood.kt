package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Pairs a TicketGood with the Good row whose id equals its goodId.
 */
data class TicketGoodAndGood(
    @Embedded val ticketGood: TicketGood,
    @Relation(
        parentColumn = "goodId",
        entityColumn = "id"
    )
    val good: Good
)
