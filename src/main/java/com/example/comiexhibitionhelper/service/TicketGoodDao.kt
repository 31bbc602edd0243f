package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.data.model.room.TicketGoodAndGood
import com.example.comiexhibitionhelper.data.model.room.UpdateTicketGoodNumberDto
import com.example.comiexhibitionhelper.data.model.room.UpdateTicketTotalDto

/**
 * The lines of one ticket. Every change to a line also recalculates the ticket's total, the same
 * way a new ticket is priced: the lines' number * price, less the ticket's reductionPrice, not
 * below 0.
 */
@Dao
interface TicketGoodDao {
    @Insert
    suspend fun create(ticketGood: TicketGood): Long

    /**
     * Matches on the primary key only, so the other fields may be placeholders.
     */
    @Delete
    suspend fun delete(ticketGood: TicketGood): Int

    @Update(entity = TicketGood::class)
    suspend fun updateTicketGoodNumber(vararg dtos: UpdateTicketGoodNumberDto): Int

    @Update(entity = Ticket::class)
    suspend fun updateTicketTotal(vararg dtos: UpdateTicketTotalDto): Int

    @Query("SELECT * FROM Ticket WHERE id = :id")
    suspend fun findTicketById(id: Int): Ticket?

    @Transaction
    @Query("SELECT * FROM TicketGood WHERE ticketId = :ticketId")
    suspend fun findByTicketId(ticketId: Int): List<TicketGoodAndGood>

    /**
     * Returns the number of Ticket rows changed: 0 when the ticket doesn't exist.
     */
    @Transaction
    suspend fun updateTotal(ticketId: Int): Int {
        // A missing ticket leaves everything unchanged.
        val ticket = findTicketById(ticketId) ?: return 0
        // For example, lines of 2 x 15.0 and 1 x 5.0 give 35.0. A reductionPrice of 40.0 then
        // yields 0.0, and a null reductionPrice counts as 0.
        val total = findByTicketId(ticketId).sumOf { it.ticketGood.number * it.good.price }
        return updateTicketTotal(
            UpdateTicketTotalDto(ticketId, (total - (ticket.reductionPrice ?: 0.0)).coerceAtLeast(0.0))
        )
    }

    /**
     * Sets the number of the line with this id and recalculates the total of ticket ticketId;
     * returns the number of lines changed.
     */
    @Transaction
    suspend fun updateNumber(id: Int, number: Int, ticketId: Int): Int {
        // The line is written before the total is recomputed, so the sum reads the new number.
        val count = updateTicketGoodNumber(UpdateTicketGoodNumberDto(id, number))
        // The total is recomputed even when no line matched id, and its row count is dropped.
        updateTotal(ticketId)
        return count
    }

    /**
     * Returns the new line's id.
     */
    @Transaction
    suspend fun createAndUpdateTotal(ticketGood: TicketGood): Long {
        val id = create(ticketGood)
        // A line without a ticketId changes no total.
        ticketGood.ticketId?.let { updateTotal(it) }
        return id
    }

    /**
     * Returns the number of lines deleted.
     */
    @Transaction
    suspend fun deleteAndUpdateTotal(ticketGood: TicketGood): Int {
        // Deleting first keeps the removed line out of the new sum.
        val count = delete(ticketGood)
        ticketGood.ticketId?.let { updateTotal(it) }
        return count
    }
}
