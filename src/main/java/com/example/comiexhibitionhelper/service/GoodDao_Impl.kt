package com.example.comiexhibitionhelper.service

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.GoodOnlySetIds
import com.example.comiexhibitionhelper.data.model.room.GoodOnlyUUID
import com.example.comiexhibitionhelper.data.model.room.GoodWithTags
import com.example.comiexhibitionhelper.data.model.room.GoodWithTagsAndTicketGoodIdNumbers
import com.example.comiexhibitionhelper.data.model.room.GoodWithoutSetIds
import com.example.comiexhibitionhelper.data.model.room.Tag
import com.example.comiexhibitionhelper.data.model.room.TagGoodCrossRef
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.data.model.room.UpdateTicketTotalDto
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

/**
 * Implements GoodDao on Room's SQLite connection API, in the shape Room 2.7 generates; every call
 * runs through performSuspending or performInTransactionSuspending on the shared __db.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class GoodDao_Impl(
  __db: RoomDatabase,
) : GoodDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfGood: EntityInsertAdapter<Good>

  private val __insertAdapterOfTagGoodCrossRef: EntityInsertAdapter<TagGoodCrossRef>

  private val __deleteAdapterOfGood: EntityDeleteOrUpdateAdapter<Good>

  private val __updateAdapterOfGoodOnlySetIdsAsGood: EntityDeleteOrUpdateAdapter<GoodOnlySetIds>

  private val __updateAdapterOfGoodOnlyUUIDAsGood: EntityDeleteOrUpdateAdapter<GoodOnlyUUID>

  private val __updateAdapterOfGoodWithoutSetIdsAsGood: EntityDeleteOrUpdateAdapter<GoodWithoutSetIds>

  private val __updateAdapterOfUpdateTicketTotalDtoAsTicket:
      EntityDeleteOrUpdateAdapter<UpdateTicketTotalDto>

  private val __upsertAdapterOfGood: EntityUpsertAdapter<Good>
  init {
    this.__db = __db
    this.__insertAdapterOfGood = object : EntityInsertAdapter<Good>() {
      // A null id is bound as NULL, which leaves SQLite to assign the key.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `Good` (`id`,`groupId`,`name`,`price`,`remark`,`stock`,`img`,`setIds`,`uuid`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Good) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
        statement.bindLong(2, entity.groupId.toLong())
        statement.bindText(3, entity.name)
        statement.bindDouble(4, entity.price)
        val _tmpRemark: String? = entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRemark)
        }
        statement.bindLong(6, entity.stock.toLong())
        val _tmpImg: String? = entity.img
        if (_tmpImg == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpImg)
        }
        val _tmpSetIds: String? = entity.setIds
        if (_tmpSetIds == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSetIds)
        }
        val _tmpUuid: String? = entity.uuid
        if (_tmpUuid == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpUuid)
        }
      }
    }
    this.__insertAdapterOfTagGoodCrossRef = object : EntityInsertAdapter<TagGoodCrossRef>() {
      // Both key columns are bound; linking the same good and tag twice keeps the one row (IGNORE).
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `TagGoodCrossRef` (`id`,`name`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TagGoodCrossRef) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
      }
    }
    this.__deleteAdapterOfGood = object : EntityDeleteOrUpdateAdapter<Good>() {
      // Only the id is bound; a Good whose id is null matches no row.
      protected override fun createQuery(): String = "DELETE FROM `Good` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Good) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
      }
    }
    this.__updateAdapterOfGoodOnlySetIdsAsGood = object : EntityDeleteOrUpdateAdapter<GoodOnlySetIds>() {
      // Writes only setIds (and id, set to itself); the other Good columns keep their values.
      protected override fun createQuery(): String = "UPDATE OR ABORT `Good` SET `id` = ?,`setIds` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GoodOnlySetIds) {
        statement.bindLong(1, entity.id.toLong())
        val _tmpSetIds: String? = entity.setIds
        if (_tmpSetIds == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpSetIds)
        }
        statement.bindLong(3, entity.id.toLong())
      }
    }
    this.__updateAdapterOfGoodOnlyUUIDAsGood = object : EntityDeleteOrUpdateAdapter<GoodOnlyUUID>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `Good` SET `id` = ?,`uuid` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GoodOnlyUUID) {
        statement.bindLong(1, entity.id.toLong())
        val _tmpUuid: String? = entity.uuid
        if (_tmpUuid == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpUuid)
        }
        statement.bindLong(3, entity.id.toLong())
      }
    }
    this.__updateAdapterOfGoodWithoutSetIdsAsGood = object : EntityDeleteOrUpdateAdapter<GoodWithoutSetIds>() {
      // Every column but setIds is written, so a set keeps the goods it holds.
      protected override fun createQuery(): String = "UPDATE OR ABORT `Good` SET `id` = ?,`groupId` = ?,`name` = ?,`price` = ?,`remark` = ?,`stock` = ?,`img` = ?,`uuid` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GoodWithoutSetIds) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.groupId.toLong())
        statement.bindText(3, entity.name)
        statement.bindDouble(4, entity.price)
        val _tmpRemark: String? = entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRemark)
        }
        statement.bindLong(6, entity.stock.toLong())
        val _tmpImg: String? = entity.img
        if (_tmpImg == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpImg)
        }
        val _tmpUuid: String? = entity.uuid
        if (_tmpUuid == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpUuid)
        }
        statement.bindLong(9, entity.id.toLong())
      }
    }
    this.__updateAdapterOfUpdateTicketTotalDtoAsTicket = object : EntityDeleteOrUpdateAdapter<UpdateTicketTotalDto>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `Ticket` SET `id` = ?,`total` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UpdateTicketTotalDto) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindDouble(2, entity.total)
        statement.bindLong(3, entity.id.toLong())
      }
    }
    // An upsert tries the plain insert first and falls back to the update when the id is taken.
    this.__upsertAdapterOfGood = EntityUpsertAdapter<Good>(object : EntityInsertAdapter<Good>() {
      protected override fun createQuery(): String = "INSERT INTO `Good` (`id`,`groupId`,`name`,`price`,`remark`,`stock`,`img`,`setIds`,`uuid`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Good) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
        statement.bindLong(2, entity.groupId.toLong())
        statement.bindText(3, entity.name)
        statement.bindDouble(4, entity.price)
        val _tmpRemark: String? = entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRemark)
        }
        statement.bindLong(6, entity.stock.toLong())
        val _tmpImg: String? = entity.img
        if (_tmpImg == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpImg)
        }
        val _tmpSetIds: String? = entity.setIds
        if (_tmpSetIds == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSetIds)
        }
        val _tmpUuid: String? = entity.uuid
        if (_tmpUuid == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpUuid)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<Good>() {
      protected override fun createQuery(): String = "UPDATE `Good` SET `id` = ?,`groupId` = ?,`name` = ?,`price` = ?,`remark` = ?,`stock` = ?,`img` = ?,`setIds` = ?,`uuid` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Good) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
        statement.bindLong(2, entity.groupId.toLong())
        statement.bindText(3, entity.name)
        statement.bindDouble(4, entity.price)
        val _tmpRemark: String? = entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRemark)
        }
        statement.bindLong(6, entity.stock.toLong())
        val _tmpImg: String? = entity.img
        if (_tmpImg == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpImg)
        }
        val _tmpSetIds: String? = entity.setIds
        if (_tmpSetIds == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSetIds)
        }
        val _tmpUuid: String? = entity.uuid
        if (_tmpUuid == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpUuid)
        }
        val _tmpId_1: Int? = entity.id
        if (_tmpId_1 == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpId_1.toLong())
        }
      }
    })
  }

  /**
   * Returns the rowid SQLite assigned to the new good.
   */
  public override suspend fun createGood(good: Good): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGood.insertAndReturnId(_connection, good)
    _result
  }

  /**
   * The returned ids follow the order of the input, one per good.
   */
  public override suspend fun createGoods(good: Array<out Good>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfGood.insertAndReturnIdsList(_connection, good)
    _result
  }

  public override suspend fun connectTags(crossRef: Array<out TagGoodCrossRef>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTagGoodCrossRef.insert(_connection, crossRef)
  }

  /**
   * Returns the rowid of the inserted row, or -1 when an existing row was updated instead.
   */
  public override suspend fun upsertGood(good: Good): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __upsertAdapterOfGood.upsertAndReturnId(_connection, good)
    _result
  }

  public override suspend fun delete(good: Array<out Good>): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __deleteAdapterOfGood.handleMultiple(_connection, good)
    _result
  }

  public override suspend fun updateGoodSetIds(good: Array<out GoodOnlySetIds>): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfGoodOnlySetIdsAsGood.handleMultiple(_connection, good)
    _result
  }

  public override suspend fun updateGoodUUID(good: Array<out GoodOnlyUUID>): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfGoodOnlyUUIDAsGood.handleMultiple(_connection, good)
    _result
  }

  /**
   * Returns 1 when the good was found and rewritten, 0 otherwise.
   */
  public override suspend fun updateGood(good: GoodWithoutSetIds): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfGoodWithoutSetIdsAsGood.handle(_connection, good)
    _result
  }

  public override suspend fun updateTicketsTotal(dtos: Array<out UpdateTicketTotalDto>): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfUpdateTicketTotalDtoAsTicket.handleMultiple(_connection, dtos)
    _result
  }

  /**
   * The good and its tag links are written in one transaction, so a failing link also undoes the
   * good.
   */
  public override suspend fun insert(good: Good, tags: List<Tag>): Long = performInTransactionSuspending(__db) {
    super@GoodDao_Impl.insert(good, tags)
  }

  /**
   * The good, its tag links and the totals of its tickets change together or not at all.
   */
  public override suspend fun updateGoodWithTags(good: GoodWithoutSetIds, tags: List<Tag>): Int = performInTransactionSuspending(__db) {
    super@GoodDao_Impl.updateGoodWithTags(good, tags)
  }

  public override suspend fun deleteAndDisconnectTags(id: Int): Int = performInTransactionSuspending(__db) {
    super@GoodDao_Impl.deleteAndDisconnectTags(id)
  }

  /**
   * Both reads of the default body see the same data, because they run in one transaction.
   */
  public override suspend fun getGoodWithTagsAndTicketGoods(): List<GoodWithTagsAndTicketGoodIdNumbers> = performInTransactionSuspending(__db) {
    super@GoodDao_Impl.getGoodWithTagsAndTicketGoods()
  }

  public override suspend fun findGoodById(id: Int): Good? {
    val _sql: String = "SELECT * FROM good WHERE id = ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImg: Int = getColumnIndexOrThrow(_stmt, "img")
        val _columnIndexOfSetIds: Int = getColumnIndexOrThrow(_stmt, "setIds")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _result: Good?
        if (_stmt.step()) {
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpStock: Int
          _tmpStock = _stmt.getLong(_columnIndexOfStock).toInt()
          val _tmpImg: String?
          if (_stmt.isNull(_columnIndexOfImg)) {
            _tmpImg = null
          } else {
            _tmpImg = _stmt.getText(_columnIndexOfImg)
          }
          val _tmpSetIds: String?
          if (_stmt.isNull(_columnIndexOfSetIds)) {
            _tmpSetIds = null
          } else {
            _tmpSetIds = _stmt.getText(_columnIndexOfSetIds)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          _result = Good(_tmpId,_tmpGroupId,_tmpName,_tmpPrice,_tmpRemark,_tmpStock,_tmpImg,_tmpSetIds,_tmpUuid)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first good with this uuid, or null.
   */
  public override suspend fun findGoodByUUID(uuid: String): Good? {
    val _sql: String = "SELECT * FROM good WHERE uuid in (?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImg: Int = getColumnIndexOrThrow(_stmt, "img")
        val _columnIndexOfSetIds: Int = getColumnIndexOrThrow(_stmt, "setIds")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _result: Good?
        if (_stmt.step()) {
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpStock: Int
          _tmpStock = _stmt.getLong(_columnIndexOfStock).toInt()
          val _tmpImg: String?
          if (_stmt.isNull(_columnIndexOfImg)) {
            _tmpImg = null
          } else {
            _tmpImg = _stmt.getText(_columnIndexOfImg)
          }
          val _tmpSetIds: String?
          if (_stmt.isNull(_columnIndexOfSetIds)) {
            _tmpSetIds = null
          } else {
            _tmpSetIds = _stmt.getText(_columnIndexOfSetIds)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          _result = Good(_tmpId,_tmpGroupId,_tmpName,_tmpPrice,_tmpRemark,_tmpStock,_tmpImg,_tmpSetIds,_tmpUuid)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findAll(): List<Good> {
    val _sql: String = "SELECT * FROM good"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImg: Int = getColumnIndexOrThrow(_stmt, "img")
        val _columnIndexOfSetIds: Int = getColumnIndexOrThrow(_stmt, "setIds")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _result: MutableList<Good> = mutableListOf()
        while (_stmt.step()) {
          val _item: Good
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpStock: Int
          _tmpStock = _stmt.getLong(_columnIndexOfStock).toInt()
          val _tmpImg: String?
          if (_stmt.isNull(_columnIndexOfImg)) {
            _tmpImg = null
          } else {
            _tmpImg = _stmt.getText(_columnIndexOfImg)
          }
          val _tmpSetIds: String?
          if (_stmt.isNull(_columnIndexOfSetIds)) {
            _tmpSetIds = null
          } else {
            _tmpSetIds = _stmt.getText(_columnIndexOfSetIds)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          _item = Good(_tmpId,_tmpGroupId,_tmpName,_tmpPrice,_tmpRemark,_tmpStock,_tmpImg,_tmpSetIds,_tmpUuid)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL depends on ids.size, so it is built per call. An empty list matches no rows.
   */
  public override suspend fun findTicketGoodsByGoodIds(ids: List<Int>): List<TicketGood> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM TicketGood WHERE goodId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<TicketGood> = mutableListOf()
        while (_stmt.step()) {
          val _item: TicketGood
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpTicketId: Int?
          if (_stmt.isNull(_columnIndexOfTicketId)) {
            _tmpTicketId = null
          } else {
            _tmpTicketId = _stmt.getLong(_columnIndexOfTicketId).toInt()
          }
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpGoodId: Int
          _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          _item = TicketGood(_tmpId,_tmpTicketId,_tmpNumber,_tmpGoodId,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findAllTicketGoodsByGoodIds(ids: List<Int>): List<TicketGood> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM TicketGood WHERE goodId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<TicketGood> = mutableListOf()
        while (_stmt.step()) {
          val _item: TicketGood
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpTicketId: Int?
          if (_stmt.isNull(_columnIndexOfTicketId)) {
            _tmpTicketId = null
          } else {
            _tmpTicketId = _stmt.getLong(_columnIndexOfTicketId).toInt()
          }
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpGoodId: Int
          _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          _item = TicketGood(_tmpId,_tmpTicketId,_tmpNumber,_tmpGoodId,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findAllTicketsByIds(ids: List<Int>): List<Ticket> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM Ticket WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfCustomId: Int = getColumnIndexOrThrow(_stmt, "customId")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _result: MutableList<Ticket> = mutableListOf()
        while (_stmt.step()) {
          val _item: Ticket
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpGroupId: Int?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          }
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(_columnIndexOfTotal)
          val _tmpCreateTime: String
          _tmpCreateTime = _stmt.getText(_columnIndexOfCreateTime)
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpCustomId: String?
          if (_stmt.isNull(_columnIndexOfCustomId)) {
            _tmpCustomId = null
          } else {
            _tmpCustomId = _stmt.getText(_columnIndexOfCustomId)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          _item = Ticket(_tmpId,_tmpGroupId,_tmpTotal,_tmpCreateTime,_tmpRemark,_tmpCustomId,_tmpUuid,_tmpReductionPrice)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the tag links of this good whose names are not in names; returns the number removed.
   */
  public override suspend fun disconnectRefsByIdAndNames(id: Int, names: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM TagGoodCrossRef WHERE id = ? AND name NOT IN (")
    val _inputSize: Int = names.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // The names follow the id, from index 2 on.
        _argIndex = 2
        for (_item: String in names) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun disconnectTagsById(id: Int): Int {
    val _sql: String = "DELETE FROM TagGoodCrossRef WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getGoodWithTags(): List<GoodWithTags> {
    val _sql: String = "SELECT * FROM Good"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfImg: Int = getColumnIndexOrThrow(_stmt, "img")
        val _columnIndexOfSetIds: Int = getColumnIndexOrThrow(_stmt, "setIds")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        // Keyed by good id, since the junction table links tags through it.
        val _collectionTags: LongSparseArray<MutableList<Tag>> = LongSparseArray<MutableList<Tag>>()
        while (_stmt.step()) {
          val _tmpKey: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId)
          }
          if (_tmpKey != null) {
            if (!_collectionTags.containsKey(_tmpKey)) {
              _collectionTags.put(_tmpKey, mutableListOf<Tag>())
            }
          }
        }
        // The first pass gathered the keys; after reset the second pass builds the results.
        _stmt.reset()
        __fetchRelationshipTagAscomExampleComiexhibitionhelperDataModelRoomTag(_connection,
            _collectionTags)
        val _result: MutableList<GoodWithTags> = mutableListOf<GoodWithTags>()
        while (_stmt.step()) {
          val _item: GoodWithTags
          val _tmpGood: Good
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpStock: Int
          _tmpStock = _stmt.getLong(_columnIndexOfStock).toInt()
          val _tmpImg: String?
          if (_stmt.isNull(_columnIndexOfImg)) {
            _tmpImg = null
          } else {
            _tmpImg = _stmt.getText(_columnIndexOfImg)
          }
          val _tmpSetIds: String?
          if (_stmt.isNull(_columnIndexOfSetIds)) {
            _tmpSetIds = null
          } else {
            _tmpSetIds = _stmt.getText(_columnIndexOfSetIds)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          _tmpGood = Good(_tmpId,_tmpGroupId,_tmpName,_tmpPrice,_tmpRemark,_tmpStock,_tmpImg,_tmpSetIds,_tmpUuid)
          val _tmpTagsCollection: MutableList<Tag>
          val _tmpKey_1: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          }
          // A good with a null id has no links and gets an empty list.
          if (_tmpKey_1 != null) {
            _tmpTagsCollection = checkNotNull(_collectionTags.get(_tmpKey_1))
          } else {
            _tmpTagsCollection = mutableListOf()
          }
          _item = GoodWithTags(_tmpGood,_tmpTagsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __fetchRelationshipTagAscomExampleComiexhibitionhelperDataModelRoomTag(_connection: SQLiteConnection, _map: LongSparseArray<MutableList<Tag>>) {
    if (_map.isEmpty()) {
      return
    }
    // Above 999 keys the IN list is split into chunks, because SQLite limits bound parameters.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipTagAscomExampleComiexhibitionhelperDataModelRoomTag(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The junction id is selected last, so it is read at index 2, after the two Tag columns.
    _stringBuilder.append("SELECT `Tag`.`name` AS `name`,`Tag`.`id` AS `id`,_junction.`id` FROM `TagGoodCrossRef` AS _junction INNER JOIN `Tag` ON (_junction.`name` = `Tag`.`name`) WHERE _junction.`id` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_index in 0 until _map.size()) {
      val _item: Long = _map.keyAt(_index)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // _junction.id
      val _itemKeyIndex: Int = 2
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        val _tmpRelation: MutableList<Tag>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: Tag
          val _tmpName: String
          _tmpName = _stmt.getText(0)
          val _tmpId: Int?
          if (_stmt.isNull(1)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(1).toInt()
          }
          _item_1 = Tag(_tmpName,_tmpId)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column maps to a primitive or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
