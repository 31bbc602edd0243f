/*
 * Serializable body holding a list of ticket goods.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SaveTicketsDto(
    val ticketGoods : List<TicketGoodDto>
)
