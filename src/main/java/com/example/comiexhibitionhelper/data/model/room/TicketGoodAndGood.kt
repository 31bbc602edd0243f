package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Pairs a TicketGood with the Good row whose id equals its good_id.
 */
data class TicketGoodAndGood(
    @Embedded val ticketGood: TicketGood,
    @Relation(
        parentColumn = "good_id",
        entityColumn = "id"
    )
    val good: Good
)
