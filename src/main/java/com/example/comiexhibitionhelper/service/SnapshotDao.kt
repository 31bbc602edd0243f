/*
 * Room data-access interface for ticket snapshots and their items. Three transactional default
 * methods combine the generated query, insert, update and delete methods to create, delete or
 * replace a snapshot together with its items, so each group of writes commits or rolls back as
 * one.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.comiexhibitionhelper.data.model.room.SnapshotItem
import com.example.comiexhibitionhelper.data.model.room.TicketSnapshot
import com.example.comiexhibitionhelper.data.model.room.TicketSnapshotWithItem
import com.example.comiexhibitionhelper.data.model.room.UpdateSnapshotStateDto

@Dao
interface SnapshotDao {

    @Transaction
    @Query("SELECT * FROM TicketSnapshot")
    suspend fun getSnapshotList() : List<TicketSnapshotWithItem>

    @Query("SELECT * FROM TicketSnapshot WHERE id IN (:ids)")
    suspend fun findSnapshotsByIds(ids: List<String>) : List<TicketSnapshot>

    @Insert
    suspend fun insertSnapshots(vararg snapshot: TicketSnapshot) : List<Long>

    @Update(entity = TicketSnapshot::class)
    suspend fun updateSnapshotState(vararg dtos: UpdateSnapshotStateDto): Int

    @Delete
    suspend fun deleteSnapshots(vararg snapshot: TicketSnapshot) : Int

    @Insert
    suspend fun insertSnapshotItems(vararg snapshotItem: SnapshotItem) : List<Long>

    @Delete
    suspend fun deleteSnapshotItems(vararg snapshotItem: SnapshotItem) : Int

    @Query("DELETE FROM SnapshotItem WHERE snapshotId = :id")
    suspend fun deleteSnapshotItemsById(id: String) : Int


    @Transaction
    suspend fun createSnapshot(snapshot: TicketSnapshot, snapshotItems: List<SnapshotItem>) : List<Long>? {
        val res = findSnapshotsByIds(listOf(snapshot.id))
        if(res.isNotEmpty()) return null
        val ids = insertSnapshots(snapshot)
        insertSnapshotItems(*snapshotItems.toTypedArray())
        return ids
    }
    @Transaction
    suspend fun deleteSnapshot(snapshot: TicketSnapshot, snapshotItems: List<SnapshotItem>) : Int {
        val res = deleteSnapshots(snapshot)
        deleteSnapshotItems(*snapshotItems.toTypedArray())
        return res
    }
    @Transaction
    suspend fun overrideSnapshot(snapshot: TicketSnapshot, snapshotItems: List<SnapshotItem>) : Int {
        val res = updateSnapshotState(UpdateSnapshotStateDto(snapshot.id, snapshot.state))
        deleteSnapshotItemsById(snapshot.id) // 删除旧条目
        insertSnapshotItems(*snapshotItems.toTypedArray())
        return res
    }
}
