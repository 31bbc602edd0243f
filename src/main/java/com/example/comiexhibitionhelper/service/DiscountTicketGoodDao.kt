package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGoodAndGood

/**
 * 折扣-票据-商品关联数据访问对象
 * 提供数据库CRUD操作
 */
@Dao
interface DiscountTicketGoodDao {

    /**
     * Returns the row id of the new link.
     */
    @Insert
    suspend fun create(discountTicketGood: DiscountTicketGood): Long

    /**
     * Returned ids are in the same order as the input.
     */
    @Insert
    suspend fun createMultiple(vararg discountTicketGood: DiscountTicketGood): List<Long>

    /**
     * Returns the number of rows updated, matched by primary key.
     */
    @Update
    suspend fun update(vararg discountTicketGood: DiscountTicketGood): Int

    /**
     * Returns the number of rows deleted; rows not found are ignored.
     */
    @Delete
    suspend fun delete(vararg discountTicketGood: DiscountTicketGood): Int

    /**
     * 根据票据id删除所有关联记录
     * @param ticketId 票据id
     * @return 删除的记录数
     */
    @Query("DELETE FROM DiscountTicketGood WHERE ticketId = :ticketId")
    suspend fun deleteByTicketId(ticketId: Int): Int

    /**
     * 根据票据id查询所有关联记录
     * @param ticketId 票据id
     * @return 关联记录列表
     */
    @Query("SELECT * FROM DiscountTicketGood WHERE ticketId = :ticketId")
    suspend fun findByTicketId(ticketId: Int): List<DiscountTicketGood>

    /**
     * 根据票据id查询关联记录，包含商品信息
     * Each link's good is loaded by its goodId; a link whose good row is gone makes the whole call
     * fail.
     * @param ticketId 票据id
     * @return 关联商品信息列表
     */
    @Transaction
    @Query("SELECT * FROM DiscountTicketGood WHERE ticketId = :ticketId")
    suspend fun findWithGoodsByTicketId(ticketId: Int): List<DiscountTicketGoodAndGood>

    /**
     * 根据商品id查询关联的票据
     * @param goodId 商品id
     * @return 关联记录列表
     */
    @Query("SELECT * FROM DiscountTicketGood WHERE goodId = :goodId")
    suspend fun findByGoodId(goodId: Int): List<DiscountTicketGood>

    /**
     * 根据折扣id查询关联的票据和商品
     * @param discountId 折扣id
     * @return 关联记录列表
     */
    @Query("SELECT * FROM DiscountTicketGood WHERE discountId = :discountId")
    suspend fun findByDiscountId(discountId: Int): List<DiscountTicketGood>
}
