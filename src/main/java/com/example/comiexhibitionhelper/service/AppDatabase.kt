/*
 * Declares the Room database behind the app's records: eleven entity tables at schema version 15,
 * a chain of one-step auto migrations from 9 up to 15, and one abstract DAO accessor per table
 * group. Room's generated subclass implements each accessor. A file stored at version 9 to 14 is
 * stepped through each listed migration in order until it reaches 15.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice
import com.example.comiexhibitionhelper.data.model.room.Discount
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Group
import com.example.comiexhibitionhelper.data.model.room.SnapshotItem
import com.example.comiexhibitionhelper.data.model.room.Tag
import com.example.comiexhibitionhelper.data.model.room.TagGoodCrossRef
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.data.model.room.TicketSnapshot

/**
 * The local database, one file per name the user picks (connectLocalDatabase). Its schema is
 * version 15; AppDatabase_Impl holds the tables and the identity hash.
 */
@Database(
    entities = [
        Group::class,
        Tag::class,
        Good::class,
        Ticket::class,
        TicketGood::class,
        TagGoodCrossRef::class,
        TicketSnapshot::class,
        SnapshotItem::class,
        BlueToothDevice::class,
        Discount::class,
        DiscountTicketGood::class,
    ],
    version = 15,
    autoMigrations = [
        AutoMigration(from = 9, to = 10),
        AutoMigration(from = 10, to = 11),
        AutoMigration(from = 11, to = 12),
        AutoMigration(from = 12, to = 13),
        AutoMigration(from = 13, to = 14),
        AutoMigration(from = 14, to = 15),
    ]
)
/**
 * When an entity changes, raise the version and add a matching step to autoMigrations, because
 * existing files are checked against this schema when they are opened.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun groupDao(): GroupDao
    abstract fun tagDao(): TagDao
    abstract fun goodDao(): GoodDao
    abstract fun ticketDao(): TicketDao
    abstract fun ticketGoodDao(): TicketGoodDao
    abstract fun snapshotDao(): SnapshotDao
    /**
     * This reads and writes the BlueToothDevice table in this file. BlueToothDatabase exposes the
     * same interface over its own separate file, so rows stored through one are not seen by the
     * other.
     */
    abstract fun blueToothDao(): BlueToothDeviceDao
    abstract fun discountDao(): DiscountDao
    abstract fun discountTicketGoodDao(): DiscountTicketGoodDao
}
