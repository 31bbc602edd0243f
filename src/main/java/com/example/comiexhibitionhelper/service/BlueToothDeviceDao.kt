package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice

/**
 * findByType never returns rows with a null type, because `type = ?` is never true for NULL.
 */
@Dao
interface BlueToothDeviceDao {
    /**
     * A device whose address is already stored replaces the stored row, so saving a connected
     * device as a printer sets its type. Returns the row ids in input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDevice(vararg device: BlueToothDevice): List<Long>

    /**
     * Matches on the address only; returns the number of rows deleted.
     */
    @Delete
    suspend fun deletePrinter(device: BlueToothDevice): Int

    /**
     * This returns every device, printers included. Callers filter by type.
     */
    @Query("SELECT * FROM BlueToothDevice")
    suspend fun findAll(): List<BlueToothDevice>

    /**
     * type is a BlueToothDeviceType value, e.g. "printer" for the saved printers.
     */
    @Query("SELECT * FROM BlueToothDevice WHERE type = :type")
    suspend fun findByType(type: String): List<BlueToothDevice>
}
