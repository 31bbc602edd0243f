/*
 * Serializable record linking a good and a discount with a mutable quantity and remark, optionally
 * tied to a ticket.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DiscountTicketGood(
    val id: Int? = null,
    val ticket: Ticket? = null,
    val ticketId: Int? = null,

    var number: Int,

    // good
    val good: Good,
    val goodId: Int,

    val discountId: Int,
    var remark: String? = "",
    val discountName: String? = null,
)
