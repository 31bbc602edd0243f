package com.example.comiexhibitionhelper.service

import androidx.room.Database
import androidx.room.RoomDatabase
import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice

/**
 * A separate database file ("bluetooth") for the remembered devices, opened by
 * connectBlueToothDatabase into GlobalStore.btdb. The printer code keeps its devices in
 * AppDatabase (blueToothDao) instead.
 */
@Database(entities = [BlueToothDevice::class], version = 1)
abstract class BlueToothDatabase : RoomDatabase() {
    /**
     * This is the same DAO as AppDatabase.blueToothDao, but the rows in the two files are
     * separate.
     */
    abstract fun blueToothDao(): BlueToothDeviceDao
}
