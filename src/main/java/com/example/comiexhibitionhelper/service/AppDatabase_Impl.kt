/*
 * Implements the app's Room database at schema version 15: it creates eleven tables, checks that
 * an opened file still matches them, and hands out one lazily built DAO for each entity group.
 * Room drives the open delegate. A new file goes through createAllTables, an older file runs the
 * migrations (six auto-migrations from version 9 upward) with onPreMigrate and onPostMigrate
 * around them, and onValidateSchema checks the result. onOpen starts the invalidation tracker on
 * every open. The same table names appear in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so adding or renaming a table means changing all
 * five in step.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Concrete database behind AppDatabase; every DAO getter and every schema hook Room needs is
 * answered here, and each DAO is built with this instance as its database.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy defaults to synchronized mode, so the DAO is built once on first access even
   * when several threads ask at the same moment, and later calls reuse that same object.
   */
  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  private val _tagDao: Lazy<TagDao> = lazy {
    TagDao_Impl(this)
  }

  private val _goodDao: Lazy<GoodDao> = lazy {
    GoodDao_Impl(this)
  }

  private val _ticketDao: Lazy<TicketDao> = lazy {
    TicketDao_Impl(this)
  }

  private val _ticketGoodDao: Lazy<TicketGoodDao> = lazy {
    TicketGoodDao_Impl(this)
  }

  private val _snapshotDao: Lazy<SnapshotDao> = lazy {
    SnapshotDao_Impl(this)
  }

  /**
   * This DAO is served by blueToothDao() below even though the field and implementation names
   * differ from that getter.
   */
  private val _blueToothDeviceDao: Lazy<BlueToothDeviceDao> = lazy {
    BlueToothDeviceDao_AppDatabase_Impl(this)
  }

  private val _discountDao: Lazy<DiscountDao> = lazy {
    DiscountDao_Impl(this)
  }

  private val _discountTicketGoodDao: Lazy<DiscountTicketGoodDao> = lazy {
    DiscountTicketGoodDao_Impl(this)
  }

  /**
   * Room asks for this delegate when it opens the file and compares the version and hash strings
   * given here with what the file records to decide between create, migrate and plain open.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 15 must equal the last target of the auto-migration chain in createAutoMigrations,
    // otherwise a file migrated to 14→15 would not count as current.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(15,
        "82b385fd5a793c30bea58f2d0af89275", "98e8e6dc2dc7766bc37dee5a0d74e4a2") {
      // Runs only on an empty file; every statement uses IF NOT EXISTS, so a repeated run leaves
      // existing tables and rows alone.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Group is quoted with backticks because GROUP is an SQL keyword; AUTOINCREMENT makes
        // SQLite hand out ids that are never reused, even after rows are deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Group` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT NOT NULL)")
        // The unique index means SQLite rejects a second Group row with a name already present;
        // Tag gets the same rule on the next lines.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Group_name` ON `Group` (`name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Tag` (`name` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Tag_name` ON `Tag` (`name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Good` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `groupId` INTEGER NOT NULL, `name` TEXT NOT NULL, `price` REAL NOT NULL, `remark` TEXT, `stock` INTEGER NOT NULL, `img` TEXT, `setIds` TEXT, `uuid` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Ticket` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `groupId` INTEGER, `total` REAL NOT NULL, `createTime` TEXT NOT NULL, `remark` TEXT, `customId` TEXT, `uuid` TEXT, `reductionPrice` REAL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `TicketGood` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ticketId` INTEGER, `number` INTEGER NOT NULL, `goodId` INTEGER NOT NULL, `remark` TEXT)")
        // Join table with a composite key, so one (id, name) pair can appear only once; the extra
        // index on name speeds lookups from the name side, which is the second key column and so
        // not served by the primary key alone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `TagGoodCrossRef` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`, `name`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_TagGoodCrossRef_name` ON `TagGoodCrossRef` (`name`)")
        // Snapshots are keyed by a caller-supplied text id instead of an autoincrement number, so
        // inserting an id that already exists violates the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `TicketSnapshot` (`id` TEXT NOT NULL, `createTime` TEXT NOT NULL, `state` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SnapshotItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `snapshotId` TEXT NOT NULL, `name` TEXT NOT NULL, `number` INTEGER NOT NULL, `goodId` INTEGER, `uuid` TEXT)")
        // Devices are keyed by address, so there is at most one row per address.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `BlueToothDevice` (`address` TEXT NOT NULL, `name` TEXT NOT NULL, `type` TEXT, PRIMARY KEY(`address`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Discount` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT NOT NULL, `type` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `conditionPrice` REAL NOT NULL, `goodId` INTEGER, `goodNum` INTEGER, `reductionPrice` REAL, `isActive` INTEGER NOT NULL, `remark` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `DiscountTicketGood` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ticketId` INTEGER, `number` INTEGER NOT NULL, `goodId` INTEGER NOT NULL, `discountId` INTEGER NOT NULL, `remark` TEXT)")
        // Room reads the identity hash back from this row on later opens; the string written below
        // is the same one passed to the delegate above, and INSERT OR REPLACE on the fixed id 42
        // keeps exactly one such row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '82b385fd5a793c30bea58f2d0af89275')")
      }

      // Room uses this when it falls back to rebuilding the schema; it drops the same eleven
      // tables createAllTables makes but leaves room_master_table, which createAllTables then
      // overwrites.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `Group`")
        connection.execSQL("DROP TABLE IF EXISTS `Tag`")
        connection.execSQL("DROP TABLE IF EXISTS `Good`")
        connection.execSQL("DROP TABLE IF EXISTS `Ticket`")
        connection.execSQL("DROP TABLE IF EXISTS `TicketGood`")
        connection.execSQL("DROP TABLE IF EXISTS `TagGoodCrossRef`")
        connection.execSQL("DROP TABLE IF EXISTS `TicketSnapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `SnapshotItem`")
        connection.execSQL("DROP TABLE IF EXISTS `BlueToothDevice`")
        connection.execSQL("DROP TABLE IF EXISTS `Discount`")
        connection.execSQL("DROP TABLE IF EXISTS `DiscountTicketGood`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up the change tracking on this connection each time the file is opened, so observers
      // of the tables listed in createInvalidationTracker get notified.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears Room's full-text sync triggers before migrations run so they cannot block table
      // changes; the shadow table map is empty, so there is nothing to rebuild afterwards.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected shape of each table, reads the actual shape from the open file, and
      // stops at the first table that differs, so a failure message names only one table even if
      // several are off.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsGroup: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, not-null flag, position in the primary key (0 when not
        // part of it), default value and origin; id is nullable because an INTEGER PRIMARY KEY
        // column without NOT NULL lets SQLite assign the value.
        _columnsGroup.put("id", TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroup.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroup: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroup: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroup.add(TableInfo.Index("index_Group_name", true, listOf("name"), listOf("ASC")))
        val _infoGroup: TableInfo = TableInfo("Group", _columnsGroup, _foreignKeysGroup, _indicesGroup)
        val _existingGroup: TableInfo = read(connection, "Group")
        // TableInfo equality covers columns, foreign keys and indices; for example, if a migration
        // created `name` without NOT NULL, the not-null flag here (true) differs from the file
        // (false) and the check fails.
        if (!_infoGroup.equals(_existingGroup)) {
          // Room treats a false result as a failed migration and raises an error carrying this
          // text, which prints the expected and found table side by side.
          return ValidationResult(false, """
              |Group(com.example.comiexhibitionhelper.data.model.room.Group).
              | Expected:
              |${_infoGroup}
              | Found:
              |${_existingGroup}
              """.trimMargin())
        }
        val _columnsTag: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTag.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTag.put("id", TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTag: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTag: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTag.add(TableInfo.Index("index_Tag_name", true, listOf("name"), listOf("ASC")))
        val _infoTag: TableInfo = TableInfo("Tag", _columnsTag, _foreignKeysTag, _indicesTag)
        val _existingTag: TableInfo = read(connection, "Tag")
        if (!_infoTag.equals(_existingTag)) {
          return ValidationResult(false, """
              |Tag(com.example.comiexhibitionhelper.data.model.room.Tag).
              | Expected:
              |${_infoTag}
              | Found:
              |${_existingTag}
              """.trimMargin())
        }
        // Every column map here must mirror the CREATE statement for the same table; changing one
        // without the other makes validation fail on every file that went through a migration.
        val _columnsGood: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGood.put("id", TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGood.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGood.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGood.put("price", TableInfo.Column("price", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGood.put("remark", TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGood.put("stock", TableInfo.Column("stock", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGood.put("img", TableInfo.Column("img", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGood.put("setIds", TableInfo.Column("setIds", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGood.put("uuid", TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGood: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGood: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGood: TableInfo = TableInfo("Good", _columnsGood, _foreignKeysGood, _indicesGood)
        val _existingGood: TableInfo = read(connection, "Good")
        if (!_infoGood.equals(_existingGood)) {
          return ValidationResult(false, """
              |Good(com.example.comiexhibitionhelper.data.model.room.Good).
              | Expected:
              |${_infoGood}
              | Found:
              |${_existingGood}
              """.trimMargin())
        }
        val _columnsTicket: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTicket.put("id", TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // groupId is nullable on Ticket but not null on Good and Discount, matching their CREATE
        // statements; flipping either side breaks validation.
        _columnsTicket.put("groupId", TableInfo.Column("groupId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTicket.put("total", TableInfo.Column("total", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTicket.put("createTime", TableInfo.Column("createTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTicket.put("remark", TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTicket.put("customId", TableInfo.Column("customId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTicket.put("uuid", TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTicket.put("reductionPrice", TableInfo.Column("reductionPrice", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTicket: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTicket: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTicket: TableInfo = TableInfo("Ticket", _columnsTicket, _foreignKeysTicket, _indicesTicket)
        val _existingTicket: TableInfo = read(connection, "Ticket")
        if (!_infoTicket.equals(_existingTicket)) {
          return ValidationResult(false, """
              |Ticket(com.example.comiexhibitionhelper.data.model.room.Ticket).
              | Expected:
              |${_infoTicket}
              | Found:
              |${_existingTicket}
              """.trimMargin())
        }
        val _columnsTicketGood: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTicketGood.put("id", TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTicketGood.put("ticketId", TableInfo.Column("ticketId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTicketGood.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTicketGood.put("goodId", TableInfo.Column("goodId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTicketGood.put("remark", TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTicketGood: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTicketGood: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTicketGood: TableInfo = TableInfo("TicketGood", _columnsTicketGood,
            _foreignKeysTicketGood, _indicesTicketGood)
        val _existingTicketGood: TableInfo = read(connection, "TicketGood")
        if (!_infoTicketGood.equals(_existingTicketGood)) {
          return ValidationResult(false, """
              |TicketGood(com.example.comiexhibitionhelper.data.model.room.TicketGood).
              | Expected:
              |${_infoTicketGood}
              | Found:
              |${_existingTicketGood}
              """.trimMargin())
        }
        val _columnsTagGoodCrossRef: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Primary key positions 1 and 2 encode the composite key (id, name) in that order;
        // swapping them would no longer match the table.
        _columnsTagGoodCrossRef.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTagGoodCrossRef.put("name", TableInfo.Column("name", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTagGoodCrossRef: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTagGoodCrossRef: MutableSet<TableInfo.Index> = mutableSetOf()
        // The false flag marks this index as non-unique, unlike the Group and Tag name indices, so
        // many rows may share a name.
        _indicesTagGoodCrossRef.add(TableInfo.Index("index_TagGoodCrossRef_name", false,
            listOf("name"), listOf("ASC")))
        val _infoTagGoodCrossRef: TableInfo = TableInfo("TagGoodCrossRef", _columnsTagGoodCrossRef,
            _foreignKeysTagGoodCrossRef, _indicesTagGoodCrossRef)
        val _existingTagGoodCrossRef: TableInfo = read(connection, "TagGoodCrossRef")
        if (!_infoTagGoodCrossRef.equals(_existingTagGoodCrossRef)) {
          return ValidationResult(false, """
              |TagGoodCrossRef(com.example.comiexhibitionhelper.data.model.room.TagGoodCrossRef).
              | Expected:
              |${_infoTagGoodCrossRef}
              | Found:
              |${_existingTagGoodCrossRef}
              """.trimMargin())
        }
        val _columnsTicketSnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Text id with primary key position 1, matching PRIMARY KEY(`id`) in the CREATE statement.
        _columnsTicketSnapshot.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTicketSnapshot.put("createTime", TableInfo.Column("createTime", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTicketSnapshot.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTicketSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTicketSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTicketSnapshot: TableInfo = TableInfo("TicketSnapshot", _columnsTicketSnapshot,
            _foreignKeysTicketSnapshot, _indicesTicketSnapshot)
        val _existingTicketSnapshot: TableInfo = read(connection, "TicketSnapshot")
        if (!_infoTicketSnapshot.equals(_existingTicketSnapshot)) {
          return ValidationResult(false, """
              |TicketSnapshot(com.example.comiexhibitionhelper.data.model.room.TicketSnapshot).
              | Expected:
              |${_infoTicketSnapshot}
              | Found:
              |${_existingTicketSnapshot}
              """.trimMargin())
        }
        val _columnsSnapshotItem: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSnapshotItem.put("id", TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshotItem.put("snapshotId", TableInfo.Column("snapshotId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshotItem.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshotItem.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshotItem.put("goodId", TableInfo.Column("goodId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshotItem.put("uuid", TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSnapshotItem: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSnapshotItem: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSnapshotItem: TableInfo = TableInfo("SnapshotItem", _columnsSnapshotItem,
            _foreignKeysSnapshotItem, _indicesSnapshotItem)
        val _existingSnapshotItem: TableInfo = read(connection, "SnapshotItem")
        if (!_infoSnapshotItem.equals(_existingSnapshotItem)) {
          return ValidationResult(false, """
              |SnapshotItem(com.example.comiexhibitionhelper.data.model.room.SnapshotItem).
              | Expected:
              |${_infoSnapshotItem}
              | Found:
              |${_existingSnapshotItem}
              """.trimMargin())
        }
        val _columnsBlueToothDevice: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // address is both not null and the whole primary key, as in the CREATE statement.
        _columnsBlueToothDevice.put("address", TableInfo.Column("address", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBlueToothDevice.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlueToothDevice.put("type", TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBlueToothDevice: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBlueToothDevice: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBlueToothDevice: TableInfo = TableInfo("BlueToothDevice", _columnsBlueToothDevice,
            _foreignKeysBlueToothDevice, _indicesBlueToothDevice)
        val _existingBlueToothDevice: TableInfo = read(connection, "BlueToothDevice")
        if (!_infoBlueToothDevice.equals(_existingBlueToothDevice)) {
          return ValidationResult(false, """
              |BlueToothDevice(com.example.comiexhibitionhelper.data.model.room.BlueToothDevice).
              | Expected:
              |${_infoBlueToothDevice}
              | Found:
              |${_existingBlueToothDevice}
              """.trimMargin())
        }
        val _columnsDiscount: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDiscount.put("id", TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscount.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscount.put("type", TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscount.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscount.put("conditionPrice", TableInfo.Column("conditionPrice", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscount.put("goodId", TableInfo.Column("goodId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscount.put("goodNum", TableInfo.Column("goodNum", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscount.put("reductionPrice", TableInfo.Column("reductionPrice", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscount.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscount.put("remark", TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDiscount: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDiscount: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDiscount: TableInfo = TableInfo("Discount", _columnsDiscount, _foreignKeysDiscount,
            _indicesDiscount)
        val _existingDiscount: TableInfo = read(connection, "Discount")
        if (!_infoDiscount.equals(_existingDiscount)) {
          return ValidationResult(false, """
              |Discount(com.example.comiexhibitionhelper.data.model.room.Discount).
              | Expected:
              |${_infoDiscount}
              | Found:
              |${_existingDiscount}
              """.trimMargin())
        }
        val _columnsDiscountTicketGood: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDiscountTicketGood.put("id", TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscountTicketGood.put("ticketId", TableInfo.Column("ticketId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscountTicketGood.put("number", TableInfo.Column("number", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscountTicketGood.put("goodId", TableInfo.Column("goodId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // discountId is required while ticketId is nullable, so a row can exist before it is tied
        // to a ticket but never without a discount.
        _columnsDiscountTicketGood.put("discountId", TableInfo.Column("discountId", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiscountTicketGood.put("remark", TableInfo.Column("remark", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDiscountTicketGood: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDiscountTicketGood: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDiscountTicketGood: TableInfo = TableInfo("DiscountTicketGood",
            _columnsDiscountTicketGood, _foreignKeysDiscountTicketGood, _indicesDiscountTicketGood)
        val _existingDiscountTicketGood: TableInfo = read(connection, "DiscountTicketGood")
        if (!_infoDiscountTicketGood.equals(_existingDiscountTicketGood)) {
          return ValidationResult(false, """
              |DiscountTicketGood(com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood).
              | Expected:
              |${_infoDiscountTicketGood}
              | Found:
              |${_existingDiscountTicketGood}
              """.trimMargin())
        }
        // Reached only after all eleven tables have matched.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow table and view maps are empty because no table here is full-text or a view; all
   * eleven tables are registered, so a write to any of them can wake observers of that table.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "Group", "Tag", "Good", "Ticket",
        "TicketGood", "TagGoodCrossRef", "TicketSnapshot", "SnapshotItem", "BlueToothDevice",
        "Discount", "DiscountTicketGood")
  }

  /**
   * Deletes the rows of all eleven tables but keeps the tables themselves; the false argument says
   * no foreign keys are declared, which holds because every foreign key set in onValidateSchema is
   * empty.
   */
  public override fun clearAllTables() {
    super.performClear(false, "Group", "Tag", "Good", "Ticket", "TicketGood", "TagGoodCrossRef",
        "TicketSnapshot", "SnapshotItem", "BlueToothDevice", "Discount", "DiscountTicketGood")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * at build time that every needed converter has been supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TagDao::class, TagDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GoodDao::class, GoodDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TicketDao::class, TicketDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TicketGoodDao::class, TicketGoodDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SnapshotDao::class, SnapshotDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BlueToothDeviceDao::class,
        BlueToothDeviceDao_AppDatabase_Impl.getRequiredConverters())
    _typeConvertersMap.put(DiscountDao::class, DiscountDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DiscountTicketGoodDao::class, DiscountTicketGoodDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty, so none of the auto-migrations below needs a spec instance from the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // The autoMigrationSpecs map is not read because no migration here takes a spec.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // Steps form an unbroken chain from 9 to 15 and Room picks the ones it needs in order; for
    // example, a file at version 12 runs 12→13, 13→14 and 14→15 before validation.
    _autoMigrations.add(AppDatabase_AutoMigration_9_10_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_10_11_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_11_12_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_12_13_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_13_14_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_14_15_Impl())
    return _autoMigrations
  }

  /**
   * Each getter returns the cached DAO, so repeated calls hand back the same object.
   */
  public override fun groupDao(): GroupDao = _groupDao.value

  public override fun tagDao(): TagDao = _tagDao.value

  public override fun goodDao(): GoodDao = _goodDao.value

  public override fun ticketDao(): TicketDao = _ticketDao.value

  public override fun ticketGoodDao(): TicketGoodDao = _ticketGoodDao.value

  public override fun snapshotDao(): SnapshotDao = _snapshotDao.value

  /**
   * Getter name differs from the field; it returns the BlueToothDeviceDao built above.
   */
  public override fun blueToothDao(): BlueToothDeviceDao = _blueToothDeviceDao.value

  public override fun discountDao(): DiscountDao = _discountDao.value

  public override fun discountTicketGoodDao(): DiscountTicketGoodDao = _discountTicketGoodDao.value
}
