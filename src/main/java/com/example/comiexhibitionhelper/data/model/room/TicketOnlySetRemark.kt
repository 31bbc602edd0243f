/*
 * Room column mapping holding only a row id and a non-null remark.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.ColumnInfo

data class TicketOnlySetRemark(
    @ColumnInfo(name = "id")
    val id: Int,

    @ColumnInfo(name = "remark")
    val remark: String,
)
