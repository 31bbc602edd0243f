package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

//清单的一个条目
@Entity(foreignKeys = [ForeignKey(
    entity = Snapshot::class,
    parentColumns = ["id"],
    childColumns = ["snapshotId"]
)])
/**
 * Deleting or re-keying a Snapshot fails while items still reference it, since the foreign key
 * declares no cascade action.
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
