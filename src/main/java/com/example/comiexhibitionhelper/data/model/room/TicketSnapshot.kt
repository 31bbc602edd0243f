/*
 * Room table of snapshots, storing creation time and state as strings.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class TicketSnapshot(
    @ColumnInfo(name = "id")
    @PrimaryKey
    val id: String,

    @ColumnInfo("createTime")
    val createTime: String,

    @ColumnInfo("state")
    val state: String
)
