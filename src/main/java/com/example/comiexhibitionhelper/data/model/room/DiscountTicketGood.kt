package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

//记录一张票据中由优惠送出的商品
/**
 * A good given away with a ticket by the discount discountId. ticketId stays null until the row
 * is attached to a ticket, as in TicketGood.
 */
@Entity
data class DiscountTicketGood(
    @PrimaryKey(autoGenerate = true)
    val id: Int? = null,
    val ticketId: Int? = null,
    val number: Int,
    val goodId: Int,
    val discountId: Int,
    val remark: String? = ""
)
