/*
 * Room DAO for Tag rows. Inserts skip conflicting rows, deletes report how many rows went, and the
 * reads list either the tags alone or each tag with its linked goods.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.comiexhibitionhelper.data.model.room.Tag
import com.example.comiexhibitionhelper.data.model.room.TagWithGoods

@Dao
interface TagDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun create(vararg tag: Tag)

    @Delete
    suspend fun delete(vararg tag: Tag): Int

    @Query("SELECT * from `Tag` ")
    suspend fun findAll(): List<Tag>

    /**
     * Transaction keeps the tag scan and the follow-up goods query consistent with each other.
     */
    @Transaction
    @Query("SELECT * FROM Tag")
    suspend fun getTagWithGoods(): List<TagWithGoods>
}
