package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

//清单的一个条目
@Entity
/**
 * snapshotId holds the id of its TicketSnapshot. No foreign key ties them, so items stay until
 * they are deleted with their snapshot.
 */
data class SnapshotItem(
    @PrimaryKey(autoGenerate = true)
    val id: Int?,
    val snapshotId: String,
    val name: String,
    val number: Int,
    val goodId: Int? = null,
    val uuid: String? = null,
)
