package com.example.comiexhibitionhelper.service

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.data.model.room.TicketGoodAndGood
import com.example.comiexhibitionhelper.data.model.room.UpdateTicketGoodNumberDto
import com.example.comiexhibitionhelper.data.model.room.UpdateTicketTotalDto
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

/**
 * Implements TicketGoodDao on Room's SQLite connection API, in the shape Room 2.7 generates.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class TicketGoodDao_Impl(
  __db: RoomDatabase,
) : TicketGoodDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTicketGood: EntityInsertAdapter<TicketGood>

  private val __deleteAdapterOfTicketGood: EntityDeleteOrUpdateAdapter<TicketGood>

  private val __updateAdapterOfUpdateTicketGoodNumberDtoAsTicketGood:
      EntityDeleteOrUpdateAdapter<UpdateTicketGoodNumberDto>

  private val __updateAdapterOfUpdateTicketTotalDtoAsTicket:
      EntityDeleteOrUpdateAdapter<UpdateTicketTotalDto>
  init {
    this.__db = __db
    this.__insertAdapterOfTicketGood = object : EntityInsertAdapter<TicketGood>() {
      // A null id is bound as NULL, so SQLite assigns the key of the new line.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `TicketGood` (`id`,`ticketId`,`number`,`goodId`,`remark`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TicketGood) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
        val _tmpTicketId: Int? = entity.ticketId
        if (_tmpTicketId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpTicketId.toLong())
        }
        statement.bindLong(3, entity.number.toLong())
        statement.bindLong(4, entity.goodId.toLong())
        val _tmpRemark: String? = entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRemark)
        }
      }
    }
    this.__deleteAdapterOfTicketGood = object : EntityDeleteOrUpdateAdapter<TicketGood>() {
      // Only the id is bound, so the other fields of the passed line may be placeholders.
      protected override fun createQuery(): String = "DELETE FROM `TicketGood` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TicketGood) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
      }
    }
    this.__updateAdapterOfUpdateTicketGoodNumberDtoAsTicketGood = object : EntityDeleteOrUpdateAdapter<UpdateTicketGoodNumberDto>() {
      // Writes only number (and id, set to itself); the other TicketGood columns keep their values.
      protected override fun createQuery(): String = "UPDATE OR ABORT `TicketGood` SET `id` = ?,`number` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UpdateTicketGoodNumberDto) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.number.toLong())
        statement.bindLong(3, entity.id.toLong())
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
  }

  /**
   * Returns the rowid SQLite assigned to the new line.
   */
  public override suspend fun create(ticketGood: TicketGood): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTicketGood.insertAndReturnId(_connection, ticketGood)
    _result
  }

  public override suspend fun delete(ticketGood: TicketGood): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __deleteAdapterOfTicketGood.handle(_connection, ticketGood)
    _result
  }

  public override suspend fun updateTicketGoodNumber(dtos: Array<out UpdateTicketGoodNumberDto>): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfUpdateTicketGoodNumberDtoAsTicketGood.handleMultiple(_connection, dtos)
    _result
  }

  public override suspend fun updateTicketTotal(dtos: Array<out UpdateTicketTotalDto>): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfUpdateTicketTotalDtoAsTicket.handleMultiple(_connection, dtos)
    _result
  }

  /**
   * The lines are read and the total written in one transaction, so no line changes in between.
   */
  public override suspend fun updateTotal(ticketId: Int): Int = performInTransactionSuspending(__db) {
    super@TicketGoodDao_Impl.updateTotal(ticketId)
  }

  /**
   * The line and the ticket total change together or not at all.
   */
  public override suspend fun updateNumber(id: Int, number: Int, ticketId: Int): Int = performInTransactionSuspending(__db) {
    super@TicketGoodDao_Impl.updateNumber(id, number, ticketId)
  }

  public override suspend fun createAndUpdateTotal(ticketGood: TicketGood): Long = performInTransactionSuspending(__db) {
    super@TicketGoodDao_Impl.createAndUpdateTotal(ticketGood)
  }

  public override suspend fun deleteAndUpdateTotal(ticketGood: TicketGood): Int = performInTransactionSuspending(__db) {
    super@TicketGoodDao_Impl.deleteAndUpdateTotal(ticketGood)
  }

  public override suspend fun findTicketById(id: Int): Ticket? {
    val _sql: String = "SELECT * FROM Ticket WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfCustomId: Int = getColumnIndexOrThrow(_stmt, "customId")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _result: Ticket?
        if (_stmt.step()) {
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
          _result = Ticket(_tmpId,_tmpGroupId,_tmpTotal,_tmpCreateTime,_tmpRemark,_tmpCustomId,_tmpUuid,_tmpReductionPrice)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findByTicketId(ticketId: Int): List<TicketGoodAndGood> {
    val _sql: String = "SELECT * FROM TicketGood WHERE ticketId = ?"
    // Runs inside a transaction so the lines and the Good lookup see the same data.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ticketId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        // First pass collects the good ids so the goods can be loaded together
        val _collectionGood: LongSparseArray<Good?> = LongSparseArray()
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfGoodId)
          if (!_collectionGood.containsKey(_tmpKey)) {
            _collectionGood.put(_tmpKey, null)
          }
        }
        _stmt.reset()
        fetchRelationshipGood(_connection, _collectionGood)
        val _result: MutableList<TicketGoodAndGood> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: TicketGoodAndGood
          val _tmpTicketGood: TicketGood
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
          _tmpTicketGood = TicketGood(_tmpId,_tmpTicketId,_tmpNumber,_tmpGoodId,_tmpRemark)
          val _tmpGood: Good?
          val _key: Long
          _key = _stmt.getLong(_columnIndexOfGoodId)
          _tmpGood = _collectionGood.get(_key)
          // A line whose good row is gone fails the whole read.
          if (_tmpGood == null) {
            error("Relationship item 'good' was expected to be NON-NULL but is NULL in @Relation involving a parent column named 'goodId' and entityColumn named 'id'.")
          }
          _item_1 = TicketGoodAndGood(_tmpTicketGood,_tmpGood)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces each null placeholder in _map with the Good whose id equals its key. Keys with no
   * Good row stay null, and callers treat that as an error.
   */
  private fun fetchRelationshipGood(_connection: SQLiteConnection, _map: LongSparseArray<Good?>) {
    if (_map.isEmpty()) {
      return
    }
    // Large key sets are fetched in chunks to stay within the bind-argument limit
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, false) { _tmpMap ->
        fetchRelationshipGood(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`groupId`,`name`,`price`,`remark`,`stock`,`img`,`setIds`,`uuid` FROM `Good` WHERE `id` IN (")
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
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "id")
      if (_itemKeyIndex == -1) {
        return
      }
      // The indices match the order of the SELECT column list.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfGroupId: Int = 1
      val _columnIndexOfName: Int = 2
      val _columnIndexOfPrice: Int = 3
      val _columnIndexOfRemark: Int = 4
      val _columnIndexOfStock: Int = 5
      val _columnIndexOfImg: Int = 6
      val _columnIndexOfSetIds: Int = 7
      val _columnIndexOfUuid: Int = 8
      while (_stmt.step()) {
        val _tmpKey: Long?
        if (_stmt.isNull(_itemKeyIndex)) {
          _tmpKey = null
        } else {
          _tmpKey = _stmt.getLong(_itemKeyIndex)
        }
        if (_tmpKey != null) {
          if (_map.containsKey(_tmpKey)) {
            val _item_1: Good?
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
            _item_1 = Good(_tmpId,_tmpGroupId,_tmpName,_tmpPrice,_tmpRemark,_tmpStock,_tmpImg,_tmpSetIds,_tmpUuid)
            _map.put(_tmpKey, _item_1)
          }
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
