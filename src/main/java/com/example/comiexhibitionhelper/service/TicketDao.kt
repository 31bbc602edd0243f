/*
 * Room data access for tickets and the goods linked to them through TicketGood and
 * DiscountTicketGood rows. Inserting writes the ticket first, then its links carrying the new id,
 * in one transaction. Most combined reads load tickets, gather their ids, fetch linked rows with
 * one IN query per link table and match them to tickets in memory. Deleting removes the ticket and
 * then its TicketGood rows in one transaction.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGoodAndGood
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketAndTicketGood
import com.example.comiexhibitionhelper.data.model.room.TicketAndTicketGoodAndGood
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.data.model.room.TicketGoodAndGood
import com.example.comiexhibitionhelper.data.model.room.TicketOnlySetRemark
import com.example.comiexhibitionhelper.data.model.room.TicketWithAllGoods

@Dao
interface TicketDao {
    /* for create */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun createTicket(ticket: Ticket): Long        // 系統自動生成id，所以回傳剛建立的那個ticket的id

    /**
     * With REPLACE, a link whose primary key already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun connectTicketGoods(ticketGood: Array<out TicketGood>)
    @Transaction
    suspend fun insert(ticket: Ticket, ticketGoods: List<TicketGood>): Long {
        val ticketId = createTicket(ticket)
        // Each link's incoming ticketId is ignored: if createTicket returns 7, every copy gets
        // ticketId 7, narrowed from Long to Int.
        val updatedTicketGood = ticketGoods.map { it.copy(ticketId = ticketId.toInt()) }
        connectTicketGoods(updatedTicketGood.toTypedArray())
        return ticketId
    }

    /* for query */
    @Transaction
    @Query("SELECT * FROM Ticket")
    suspend fun findAll(): List<TicketAndTicketGood>

    @Query("SELECT * FROM Ticket")
    suspend fun findAllTickets(): List<Ticket>

    @Query("SELECT * FROM Ticket WHERE id in (:ids)")
    suspend fun findByIds(ids: List<Int>): List<Ticket>

    @Query("SELECT * FROM TicketGood WHERE ticketId in (:ids)")
    suspend fun findByTicketIds(ids: List<Int>): List<TicketGoodAndGood>

    /**
     * Three steps: load all tickets, fetch the goods of all their ids at once, then filter per
     * ticket, so a ticket with no goods gets an empty list.
     */
    suspend fun findAllWithGoods(): List<TicketAndTicketGoodAndGood> {
        val tickets = findAllTickets()
        val ids = tickets.map { it.id as Int }
        val ticketGoods = findByTicketIds(ids)

        return tickets.map { ticket ->
            TicketAndTicketGoodAndGood(ticket, ticketGoods.filter { it.ticketGood.ticketId == ticket.id })
        }
    }

    suspend fun findByIdsWithGood(ids: List<Int>): List<TicketAndTicketGoodAndGood> {
        // Ids with no matching ticket are dropped, so the result can be shorter than ids.
        val tickets = findByIds(ids)
        val ticketIds = tickets.map { it.id as Int }
        val ticketGoods = findByTicketIds(ticketIds)

        return tickets.map { ticket ->
            TicketAndTicketGoodAndGood(ticket, ticketGoods.filter { it.ticketGood.ticketId == ticket.id })
        }
    }

    @Query("SELECT * FROM DiscountTicketGood WHERE ticketId in (:ids)")
    suspend fun findDiscountGoodsByTicketIds(ids: List<Int>): List<DiscountTicketGoodAndGood>   // 拿某個ticketId對應的折扣goodId

    /**
     * Same matching as findAllWithGoods, with a second list per ticket filled from the discount
     * rows.
     */
    suspend fun findAllWithGoodsAndDiscounts(): List<TicketWithAllGoods> {
        val tickets = findAllTickets()
        val ids = tickets.map { it.id as Int }
        val ticketGoods = findByTicketIds(ids)
        val discountGoods = findDiscountGoodsByTicketIds(ids)

        return tickets.map { ticket ->
            TicketWithAllGoods(
                ticket,
                ticketGoods.filter { it.ticketGood.ticketId == ticket.id },
                discountGoods.filter { it.discountTicketGood.ticketId == ticket.id }
            )
        }
    }

    /* for update */
    @Update
    suspend fun update(ticket: Array<out Ticket>)

    /**
     * Writes only the columns of TicketOnlySetRemark, matched by primary key, and returns the
     * number of rows changed.
     */
    @Update(entity = Ticket::class)
    suspend fun updateRemark(ticketRemark: Array<out TicketOnlySetRemark>): Int

    /* for delete */
    @Delete
    suspend fun delete(ticket: Array<out Ticket>): Int

    @Query("DELETE FROM TicketGood WHERE ticketId = :id")
    suspend fun deleteTicketGoodsById(id: Int): Int

    /**
     * The return value counts only deleted tickets; the count of removed goods links is discarded.
     */
    @Transaction
    suspend fun deleteTicketAndTicketGoods(ticket: Ticket): Int {
        val result = delete(arrayOf(ticket))
        deleteTicketGoodsById(ticket.id as Int)
        return result
    }
}
