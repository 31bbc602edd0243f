package com.example.comiexhibitionhelper.data.model.room

import androidx.room.ColumnInfo

/**
 * Partial projection of ticket_good for queries; unlike TicketGood, every column here is non-null,
 * including ticketId.
 */
data class TicketGoodIdNumber(
    @ColumnInfo(name = "id")
    val id: Int,

    @ColumnInfo(name = "good_id")
    val goodId: Int,

    @ColumnInfo(name = "ticket_id")
    val ticketId: Int,

    @ColumnInfo(name = "number")
    val number: Int,
)
