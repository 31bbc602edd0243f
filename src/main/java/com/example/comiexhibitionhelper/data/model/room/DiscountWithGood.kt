package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Pairs a Discount with the Good whose id equals its goodId; null when it has no gift good.
 */
data class DiscountWithGood(
    @Embedded val discount: Discount,
    @Relation(
        parentColumn = "goodId",
        entityColumn = "id"
    )
    val good: Good?
)
