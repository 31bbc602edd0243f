/*
 * Room table row tying a good, by goodId, to a ticket with a quantity and remark, also
 * serializable with kotlinx.serialization.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * A null id lets Room generate the key on insert; number and remark are var so a row can be edited
 * in place.
 */
@Entity
@Serializable
data class TicketGood(
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    val id: Int? = null,

    @ColumnInfo(name = "ticketId")
    val ticketId: Int? = null,

    @ColumnInfo(name = "number")
    var number: Int,

    @ColumnInfo(name = "goodId")
    val goodId: Int,

    @ColumnInfo(name = "remark")
    var remark: String? = "",
)
