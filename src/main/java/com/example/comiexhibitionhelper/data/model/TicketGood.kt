/*
 * Serializable link between a ticket and a good with its quantity; number and remark stay mutable
 * after creation.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TicketGood(
    val id: Int? = null,
    val ticket: Ticket? = null,
    val ticketId: Int? = null,
    var number: Int,
    val good: Good,
    val goodId: Int,
    var remark: String? = ""
)
