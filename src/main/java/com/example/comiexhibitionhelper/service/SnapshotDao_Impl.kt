package com.example.comiexhibitionhelper.service

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.comiexhibitionhelper.data.model.room.SnapshotItem
import com.example.comiexhibitionhelper.data.model.room.TicketSnapshot
import com.example.comiexhibitionhelper.data.model.room.TicketSnapshotWithItem
import com.example.comiexhibitionhelper.data.model.room.UpdateSnapshotStateDto
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

/**
 * Implements SnapshotDao on Room's SQLite connection API, in the shape Room 2.7 generates.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SnapshotDao_Impl(
  __db: RoomDatabase,
) : SnapshotDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTicketSnapshot: EntityInsertAdapter<TicketSnapshot>

  private val __insertAdapterOfSnapshotItem: EntityInsertAdapter<SnapshotItem>

  private val __deleteAdapterOfTicketSnapshot: EntityDeleteOrUpdateAdapter<TicketSnapshot>

  private val __deleteAdapterOfSnapshotItem: EntityDeleteOrUpdateAdapter<SnapshotItem>

  private val __updateAdapterOfUpdateSnapshotStateDtoAsTicketSnapshot:
      EntityDeleteOrUpdateAdapter<UpdateSnapshotStateDto>
  init {
    this.__db = __db
    this.__insertAdapterOfTicketSnapshot = object : EntityInsertAdapter<TicketSnapshot>() {
      // The id is the caller's string, so a second snapshot with the same id aborts.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `TicketSnapshot` (`id`,`createTime`,`state`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TicketSnapshot) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.createTime)
        statement.bindText(3, entity.state)
      }
    }
    this.__insertAdapterOfSnapshotItem = object : EntityInsertAdapter<SnapshotItem>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `SnapshotItem` (`id`,`snapshotId`,`name`,`number`,`goodId`,`uuid`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SnapshotItem) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
        statement.bindText(2, entity.snapshotId)
        statement.bindText(3, entity.name)
        statement.bindLong(4, entity.number.toLong())
        val _tmpGoodId: Int? = entity.goodId
        if (_tmpGoodId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpGoodId.toLong())
        }
        val _tmpUuid: String? = entity.uuid
        if (_tmpUuid == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpUuid)
        }
      }
    }
    this.__deleteAdapterOfTicketSnapshot = object : EntityDeleteOrUpdateAdapter<TicketSnapshot>() {
      protected override fun createQuery(): String = "DELETE FROM `TicketSnapshot` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TicketSnapshot) {
        statement.bindText(1, entity.id)
      }
    }
    this.__deleteAdapterOfSnapshotItem = object : EntityDeleteOrUpdateAdapter<SnapshotItem>() {
      // An item with a null id binds NULL and deletes nothing.
      protected override fun createQuery(): String = "DELETE FROM `SnapshotItem` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SnapshotItem) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
      }
    }
    this.__updateAdapterOfUpdateSnapshotStateDtoAsTicketSnapshot = object : EntityDeleteOrUpdateAdapter<UpdateSnapshotStateDto>() {
      // Writes only state (and id, set to itself); createTime keeps its value.
      protected override fun createQuery(): String = "UPDATE OR ABORT `TicketSnapshot` SET `id` = ?,`state` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UpdateSnapshotStateDto) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.state)
        statement.bindText(3, entity.id)
      }
    }
  }

  /**
   * Returns the rowids of the new rows in input order; the key itself is the string id.
   */
  public override suspend fun insertSnapshots(snapshot: Array<out TicketSnapshot>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfTicketSnapshot.insertAndReturnIdsList(_connection, snapshot)
    _result
  }

  public override suspend fun insertSnapshotItems(snapshotItem: Array<out SnapshotItem>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfSnapshotItem.insertAndReturnIdsList(_connection, snapshotItem)
    _result
  }

  public override suspend fun deleteSnapshots(snapshot: Array<out TicketSnapshot>): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __deleteAdapterOfTicketSnapshot.handleMultiple(_connection, snapshot)
    _result
  }

  public override suspend fun deleteSnapshotItems(snapshotItem: Array<out SnapshotItem>): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __deleteAdapterOfSnapshotItem.handleMultiple(_connection, snapshotItem)
    _result
  }

  public override suspend fun updateSnapshotState(dtos: Array<out UpdateSnapshotStateDto>): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfUpdateSnapshotStateDtoAsTicketSnapshot.handleMultiple(_connection, dtos)
    _result
  }

  /**
   * The existence check and both inserts run in one transaction.
   */
  public override suspend fun createSnapshot(snapshot: TicketSnapshot, snapshotItems: List<SnapshotItem>): List<Long>? = performInTransactionSuspending(__db) {
    super@SnapshotDao_Impl.createSnapshot(snapshot, snapshotItems)
  }

  public override suspend fun deleteSnapshot(snapshot: TicketSnapshot, snapshotItems: List<SnapshotItem>): Int = performInTransactionSuspending(__db) {
    super@SnapshotDao_Impl.deleteSnapshot(snapshot, snapshotItems)
  }

  public override suspend fun overrideSnapshot(snapshot: TicketSnapshot, snapshotItems: List<SnapshotItem>): Int = performInTransactionSuspending(__db) {
    super@SnapshotDao_Impl.overrideSnapshot(snapshot, snapshotItems)
  }

  public override suspend fun findSnapshotsByIds(ids: List<String>): List<TicketSnapshot> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM TicketSnapshot WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _result: MutableList<TicketSnapshot> = mutableListOf()
        while (_stmt.step()) {
          val _item: TicketSnapshot
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreateTime: String
          _tmpCreateTime = _stmt.getText(_columnIndexOfCreateTime)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          _item = TicketSnapshot(_tmpId,_tmpCreateTime,_tmpState)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The parameter is a snapshot id: every item of that snapshot is removed.
   */
  public override suspend fun deleteSnapshotItemsById(id: String): Int {
    val _sql: String = "DELETE FROM SnapshotItem WHERE snapshotId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSnapshotList(): List<TicketSnapshotWithItem> {
    val _sql: String = "SELECT * FROM TicketSnapshot"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        // Keyed by snapshot id, the TEXT key the items point to.
        val _collectionList: ArrayMap<String, MutableList<SnapshotItem>> =
            ArrayMap<String, MutableList<SnapshotItem>>()
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          if (!_collectionList.containsKey(_tmpKey)) {
            _collectionList.put(_tmpKey, mutableListOf<SnapshotItem>())
          }
        }
        _stmt.reset()
        __fetchRelationshipSnapshotItemAscomExampleComiexhibitionhelperDataModelRoomSnapshotItem(_connection,
            _collectionList)
        val _result: MutableList<TicketSnapshotWithItem> = mutableListOf<TicketSnapshotWithItem>()
        while (_stmt.step()) {
          val _item: TicketSnapshotWithItem
          val _tmpSnapshot: TicketSnapshot
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreateTime: String
          _tmpCreateTime = _stmt.getText(_columnIndexOfCreateTime)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          _tmpSnapshot = TicketSnapshot(_tmpId,_tmpCreateTime,_tmpState)
          val _tmpListCollection: MutableList<SnapshotItem>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          // getValue cannot fail here, because the first pass added every id this pass reads.
          _tmpListCollection = _collectionList.getValue(_tmpKey_1)
          _item = TicketSnapshotWithItem(_tmpSnapshot,_tmpListCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __fetchRelationshipSnapshotItemAscomExampleComiexhibitionhelperDataModelRoomSnapshotItem(_connection: SQLiteConnection,
      _map: ArrayMap<String, MutableList<SnapshotItem>>) {
    if (_map.isEmpty()) {
      return
    }
    // Above 999 keys the IN list is split into chunks, because SQLite limits bound parameters.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipSnapshotItemAscomExampleComiexhibitionhelperDataModelRoomSnapshotItem(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`snapshotId`,`name`,`number`,`goodId`,`uuid` FROM `SnapshotItem` WHERE `snapshotId` IN (")
    val _inputSize: Int = _map.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in _map.keys) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "snapshotId")
      if (_itemKeyIndex == -1) {
        return
      }
      // These fixed positions follow the column list in the SELECT above.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfSnapshotId: Int = 1
      val _columnIndexOfName: Int = 2
      val _columnIndexOfNumber: Int = 3
      val _columnIndexOfGoodId: Int = 4
      val _columnIndexOfUuid: Int = 5
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        val _tmpRelation: MutableList<SnapshotItem>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: SnapshotItem
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpSnapshotId: String
          _tmpSnapshotId = _stmt.getText(_columnIndexOfSnapshotId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          _item_1 = SnapshotItem(_tmpId,_tmpSnapshotId,_tmpName,_tmpNumber,_tmpGoodId,_tmpUuid)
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
