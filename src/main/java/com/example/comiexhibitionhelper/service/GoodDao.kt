/*
 * Room DAO that stores goods, their tag links and the ticket totals that depend on good prices.
 * Single-statement methods are generated by Room, while the default methods compose them inside
 * one transaction so a failure rolls back every write. insert creates a good and links its tags by
 * the new row id. updateGoodWithTags syncs tag links and shifts each affected ticket total by the
 * price change. deleteAndDisconnectTags removes a good with its links, and
 * getGoodWithTagsAndTicketGoods attaches ticket lines to goods in memory.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.GoodOnlySetIds
import com.example.comiexhibitionhelper.data.model.room.GoodOnlyUUID
import com.example.comiexhibitionhelper.data.model.room.GoodWithTags
import com.example.comiexhibitionhelper.data.model.room.GoodWithTagsAndTicketGoodIdNumbers
import com.example.comiexhibitionhelper.data.model.room.GoodWithoutSetIds
import com.example.comiexhibitionhelper.data.model.room.Tag
import com.example.comiexhibitionhelper.data.model.room.TagGoodCrossRef
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.data.model.room.TicketGoodIdNumber
import com.example.comiexhibitionhelper.data.model.room.UpdateTicketTotalDto

@Dao
interface GoodDao {
    /**
     * ABORT makes a primary-key conflict throw instead of replacing the row; the returned Long is
     * the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun createGood(good: Good): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun createGoods(vararg good: Good): List<Long>

    /**
     * Partial-entity update: only the columns present in GoodOnlySetIds are written, rows are
     * matched by primary key, and the result is the number of rows changed.
     */
    @Update(entity = Good::class)
    suspend fun updateGoodSetIds(vararg good: GoodOnlySetIds): Int

    @Update(entity = Good::class)
    suspend fun updateGoodUUID(good: Array<out GoodOnlyUUID>): Int

    @Upsert
    suspend fun upsertGood(good: Good): Long

    /**
     * IGNORE silently skips pairs that already exist, so callers can re-link tags a good already
     * has.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun connectTags(vararg crossRef: TagGoodCrossRef)

    @Update(entity = Good::class)
    suspend fun updateGood(good: GoodWithoutSetIds): Int

    @Query("DELETE FROM TagGoodCrossRef WHERE id = :id AND name NOT IN (:names)")
    suspend fun disconnectRefsByIdAndNames(id: Int, names: List<String>): Int

    @Query("DELETE FROM TagGoodCrossRef WHERE id = :id")
    suspend fun disconnectTagsById(id: Int): Int

    @Update(entity = Ticket::class)
    suspend fun updateTicketsTotal(vararg dtos: UpdateTicketTotalDto): Int

    @Delete
    suspend fun delete(good: Array<out Good>): Int

    @Transaction
    suspend fun insert(good: Good, tags: List<Tag>): Long {
        val id = createGood(good)
        // The Long row id is narrowed to Int to build the cross-reference rows.
        connectTags(*tags.map { TagGoodCrossRef(id.toInt(), it.name) }.toTypedArray())

        return id
    }

    @Transaction
    @Query("SELECT * FROM good WHERE id = :id")
    suspend fun findGoodById(id: Int) : Good?

    @Transaction
    @Query("SELECT * FROM Good")
    suspend fun getGoodWithTags(): List<GoodWithTags>

    @Transaction
    suspend fun updateGoodWithTags(good: GoodWithoutSetIds, tags: List<Tag>): Int {
        // The old price must be read before updateGood overwrites it; if no row is found, 0.0 is
        // used, so ticket totals only gain the new price.
        val oldPrice = findGoodById(good.id)?.price ?: 0.0
        val count = updateGood(good)
        // Links to tags no longer listed are removed, and the insert that follows adds new ones
        // while IGNORE leaves kept ones untouched.
        disconnectRefsByIdAndNames(good.id, tags.map { it.name })
        connectTags(
            *tags
                .map { TagGoodCrossRef(good.id, it.name) }
                .toTypedArray()
        )

        val ticketGoods = findAllTicketGoodsByGoodIds(listOf(good.id))

        // Maps ticketId to the quantity of this good; if one ticket has several lines for the
        // good, only the last one's number is kept.
        val ticketTotalNumberMap = ticketGoods.associateBy({it.ticketId as Int}, {it.number })
        val ticketsTotalData = findAllTicketsByIds(ticketGoods.map { it.ticketId as Int })
            .map {
                // Example: total 100 with 3 of this good, price 10 changed to 12, gives 100 - 3*10
                // + 3*12 = 106.
                UpdateTicketTotalDto(
                    id = it.id as Int,
                    // 该票包中，以前数量 * 原价
                    total = it.total - (ticketTotalNumberMap[it.id] as Int) * oldPrice +
                        // 该票包中，现在数量 * 现价
                        (ticketTotalNumberMap[it.id] as Int) * good.price
                )
            }

        updateTicketsTotal(*ticketsTotalData.toTypedArray())

        // The count covers only the good rows updated, not tickets.
        return count
    }

    @Transaction
    suspend fun deleteAndDisconnectTags(id: Int): Int {
        // @Delete matches rows by primary key, so the other constructor argument does not affect
        // which row is removed.
        val result = delete(arrayOf(Good(id, -1)))
        disconnectTagsById(id)
        return result
    }

    @Transaction
    suspend fun getGoodWithTagsAndTicketGoods(): List<GoodWithTagsAndTicketGoodIdNumbers> {
        val goodWithTags = getGoodWithTags()
        // One query fetches the ticket lines for all goods; they are then filtered per good in
        // memory.
        val ticketGoods = findTicketGoodsByGoodIds(goodWithTags.map { it.good.id as Int })
        return goodWithTags.map { goodWithTag ->
            GoodWithTagsAndTicketGoodIdNumbers(
                good = goodWithTag.good,
                tags = goodWithTag.tags,
                ticketGoods = ticketGoods.filter { it.goodId == goodWithTag.good.id }.map {
                    TicketGoodIdNumber(
                        id = it.id as Int,
                        goodId = it.goodId,
                        ticketId = it.ticketId as Int,
                        number = it.number
                    )
                }
            )
        }
    }

    @Query("SELECT * FROM good")
    suspend fun findAll(): List<Good>

    @Query("SELECT * FROM TicketGood WHERE goodId IN (:ids)")
    suspend fun findTicketGoodsByGoodIds(ids: List<Int>): List<TicketGood>

    @Query("SELECT * FROM TicketGood WHERE goodId IN (:ids)")
    suspend fun findAllTicketGoodsByGoodIds(ids: List<Int>): List<TicketGood>

    /**
     * IN with a single value behaves as equality, so at most the first matching row is returned.
     */
    @Query("SELECT * FROM good WHERE uuid in (:uuid)")
    suspend fun findGoodByUUID(uuid: String): Good?

    @Query("SELECT * FROM Ticket WHERE id IN (:ids)")
    suspend fun findAllTicketsByIds(ids: List<Int>): List<Ticket>
}
