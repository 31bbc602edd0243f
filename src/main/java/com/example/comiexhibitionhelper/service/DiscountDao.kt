/*
 * Room DAO for `Discount` rows, mostly looked up by `groupId`. Each lookup comes in a plain form
 * and a `DiscountWithGood` form.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.example.comiexhibitionhelper.data.model.room.Discount
import com.example.comiexhibitionhelper.data.model.room.DiscountWithGood

@Dao
interface DiscountDao {
    /**
     * Returns the row id of the inserted discount.
     */
    @Insert
    suspend fun create(discount: Discount): Long

    @Update
    suspend fun update(vararg discount: Discount): Int

    @Delete
    suspend fun delete(vararg discount: Discount): Int

    /**
     * Room stores a Boolean as an integer, so `isActive = 1` keeps only active discounts.
     */
    @Query("SELECT * FROM Discount WHERE groupId = :groupId AND isActive = 1")
    suspend fun findActiveByGroupId(groupId: Int): List<Discount>

    @Query("SELECT * FROM Discount WHERE groupId = :groupId")
    suspend fun findAllByGroupId(groupId: Int): List<Discount>

    /**
     * Same filter as `findActiveByGroupId`, but Room also fills each result's related goods.
     */
    @Query("SELECT * FROM Discount WHERE groupId = :groupId AND isActive = 1")
    suspend fun findActiveWithGoodsByGroupId(groupId: Int): List<DiscountWithGood>

    @Query("SELECT * FROM Discount WHERE groupId = :groupId")
    suspend fun findAllWithGoodsByGroupId(groupId: Int): List<DiscountWithGood>

    /**
     * Yields null when no discount has this id.
     */
    @Query("SELECT * FROM Discount WHERE id = :id")
    suspend fun findById(id: Int): Discount?

    @Query("SELECT * FROM Discount WHERE id = :id")
    suspend fun findWithGoodById(id: Int): DiscountWithGood?
}
