package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Pairs a DiscountTicketGood with the Good row whose id equals its goodId.
 */
data class DiscountTicketGoodAndGood(
    @Embedded val discountTicketGood: DiscountTicketGood,
    @Relation(
        parentColumn = "goodId",
        entityColumn = "id"
    )
    val good: Good
)
