package com.example.comiexhibitionhelper.data.model.room

import androidx.room.ColumnInfo

/**
 * Partial projection of TicketGood for queries; unlike TicketGood, every column here is non-null,
 * including ticketId.
 */
data class TicketGoodIdNumber(
    @ColumnInfo(name = "id")
    val id: Int,

    @ColumnInfo(name = "goodId")
    val goodId: Int,

    @ColumnInfo(name = "ticketId")
    val ticketId: Int,

    @ColumnInfo(name = "number")
    val number: Int,
)
