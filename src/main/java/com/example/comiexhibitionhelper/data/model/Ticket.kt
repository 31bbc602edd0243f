/*
 * Ticket record with its group or group id, goods, total, creation time, remark, identifiers,
 * optional price reduction and discounted goods.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, id and createTime must be present; every other field falls back to its default if
 * missing.
 */
@Serializable
data class Ticket(
    val id: Int,
    val group: Group? = null,
    val groupId: Int? = null,
    var total: Double = 0.0,
    var ticketGoods: List<TicketGood> = emptyList(),
    val createTime: String,
    var remark: String? = "",
    var customId: String? = "",
    var uuid: String? = null,
    val reductionPrice: Double? = null,
    var discountTicketGoods: List<DiscountTicketGood>? = emptyList()
)
