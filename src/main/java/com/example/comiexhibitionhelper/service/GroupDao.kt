package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.comiexhibitionhelper.data.model.room.Group

@Dao
interface GroupDao {
    /**
     * LIMIT 1 picks one of any duplicate names; a missing name gives null.
     */
    @Query("SELECT * FROM `group` WHERE name = :name LIMIT 1")
    suspend fun getByName(name: String): Group?

    /**
     * ABORT makes a clash on a unique key throw instead of replacing the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun create(group: Group): Long

    @Update
    suspend fun update(vararg group: Group): Int
}
