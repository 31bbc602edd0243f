/*
 * Implements TagDao on a RoomDatabase by preparing SQLite statements directly. Two entity adapters
 * hold the insert and delete SQL and bind a Tag's fields, and create and delete run them in write
 * calls through performSuspending. findAll maps each Tag row by column name. getTagWithGoods makes
 * two passes over one statement: the first collects tag names as map keys, a junction query
 * through TagGoodCrossRef then fills a Good list per name, and the second builds TagWithGoods
 * objects that reuse those filled lists.
 */
package com.example.comiexhibitionhelper.service

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Tag
import com.example.comiexhibitionhelper.data.model.room.TagWithGoods

import kotlin.reflect.KClass

public class TagDao_Impl(
  __db: RoomDatabase,
) : TagDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * OR IGNORE makes a row that hits a uniqueness conflict get skipped instead of raising an error.
   */
  private val __insertAdapterOfTag: EntityInsertAdapter<Tag> = object : EntityInsertAdapter<Tag>()
      {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `Tag` (`name`,`id`) VALUES (?,?)"

      // Placeholders are 1-based: name binds to 1 and id to 2, and a null id is bound as NULL.
      protected override fun bind(statement: SQLiteStatement, entity: Tag) {
        statement.bindText(1, entity.name)
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpId.toLong())
        }
      }
    }

  /**
   * Rows match only by id, so the name is ignored; a Tag with a null id binds NULL, and since `id
   * = NULL` is never true in SQL it deletes nothing.
   */
  private val __deleteAdapterOfTag: EntityDeleteOrUpdateAdapter<Tag> =
      object : EntityDeleteOrUpdateAdapter<Tag>() {
      protected override fun createQuery(): String = "DELETE FROM `Tag` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Tag) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
      }
    }

  /**
   * The flags mean not read-only and inside a transaction, so a multi-tag insert commits together.
   */
  public override suspend fun create(tag: Array<out Tag>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTag.insert(_connection, tag)
  }

  /**
   * handleMultiple sums rows actually removed, so passing three tags where one id matches nothing
   * returns 2, not 3.
   */
  public override suspend fun delete(tag: Array<out Tag>): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __deleteAdapterOfTag.handleMultiple(_connection, tag)
    _result
  }

  public override suspend fun findAll(): List<Tag> {
    val _sql: String = "SELECT * from `Tag` "
    // Read-only call with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved by name once, so SELECT * column order does not matter; a missing
        // column throws.
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _result: MutableList<Tag> = mutableListOf<Tag>()
        while (_stmt.step()) {
          val _item: Tag
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            // The column is read as a 64-bit value and narrowed with toInt.
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          _item = Tag(_tmpName,_tmpId)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when mapping a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getTagWithGoods(): List<TagWithGoods> {
    val _sql: String = "SELECT * FROM Tag"
    // Read-only but transactional, so both passes and the goods lookup see the same data.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        // Keyed by tag name, not id, because the junction query matches `_junction.name`; tags
        // that share a name share one list.
        val _collectionGoods: ArrayMap<String, MutableList<Good>> =
            ArrayMap<String, MutableList<Good>>()
        while (_stmt.step()) {
          val _key: String
          _key = _stmt.getText(_columnIndexOfName)
          // A duplicate name keeps the first empty list rather than replacing it.
          if (!_collectionGoods.containsKey(_key)) {
            _collectionGoods.put(_key, mutableListOf<Good>())
          }
        }
        // Rewinds the statement so the second loop re-reads the same tag rows after the goods are
        // fetched.
        _stmt.reset()
        __fetchRelationshipGoodAscomExampleComiexhibitionhelperDataModelRoomGood(_connection,
            _collectionGoods)
        val _result: MutableList<TagWithGoods> = mutableListOf<TagWithGoods>()
        while (_stmt.step()) {
          val _item: TagWithGoods
          val _tmpTag: Tag
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          _tmpTag = Tag(_tmpName,_tmpId)
          val _tmpGoodsCollection: MutableList<Good>
          val _key_1: String
          _key_1 = _stmt.getText(_columnIndexOfName)
          // getValue cannot miss, because the first pass added every name; the list may still be
          // empty if no goods link to that name.
          _tmpGoodsCollection = _collectionGoods.getValue(_key_1)
          _item = TagWithGoods(_tmpTag,_tmpGoodsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills each key's list in place with Good rows joined through TagGoodCrossRef whose junction
   * name equals the key.
   */
  private fun __fetchRelationshipGoodAscomExampleComiexhibitionhelperDataModelRoomGood(_connection: SQLiteConnection, _map: ArrayMap<String, MutableList<Good>>) {
    if (_map.isEmpty()) return
    // With more than 999 keys, the map is split into smaller chunks and this method recurses on
    // each, keeping every IN list within SQLite's default 999-parameter limit.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipGoodAscomExampleComiexhibitionhelperDataModelRoomGood(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `Good`.`id` AS `id`,`Good`.`groupId` AS `groupId`,`Good`.`name` AS `name`,`Good`.`price` AS `price`,`Good`.`remark` AS `remark`,`Good`.`stock` AS `stock`,`Good`.`img` AS `img`,`Good`.`setIds` AS `setIds`,`Good`.`uuid` AS `uuid`,_junction.`name` FROM `TagGoodCrossRef` AS _junction INNER JOIN `Good` ON (_junction.`id` = `Good`.`id`) WHERE _junction.`name` IN (")
    val _inputSize: Int = _map.size
    // One placeholder per key, e.g. three names give IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // Binding follows key iteration order and uses exactly as many arguments as placeholders.
    var _argIndex: Int = 1
    for (_item: String in _map.keys) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // Column 9 is the junction name selected last; rows whose name is null or not a key are
      // skipped.
      while (_stmt.step()) {
        // _junction.name
        val _itemKey: String?
        if (_stmt.isNull(9)) {
          _itemKey = null
        } else {
          _itemKey = _stmt.getText(9)
        }
        if (_itemKey == null) {
          continue
        }
        val _tmpRelation: MutableList<Good>? = _map[_itemKey]
        if (_tmpRelation == null) {
          continue
        }
        val _item_1: Good
        val _tmpId: Int?
        if (_stmt.isNull(0)) {
          _tmpId = null
        } else {
          _tmpId = _stmt.getLong(0).toInt()
        }
        // Columns 0 to 8 follow the SELECT order; groupId, name, price and stock are read without
        // null checks, while id, remark, img, setIds and uuid may be null.
        val _tmpGroupId: Int
        _tmpGroupId = _stmt.getLong(1).toInt()
        val _tmpName: String
        _tmpName = _stmt.getText(2)
        val _tmpPrice: Double
        _tmpPrice = _stmt.getDouble(3)
        val _tmpRemark: String?
        if (_stmt.isNull(4)) {
          _tmpRemark = null
        } else {
          _tmpRemark = _stmt.getText(4)
        }
        val _tmpStock: Int
        _tmpStock = _stmt.getLong(5).toInt()
        val _tmpImg: String?
        if (_stmt.isNull(6)) {
          _tmpImg = null
        } else {
          _tmpImg = _stmt.getText(6)
        }
        val _tmpSetIds: String?
        if (_stmt.isNull(7)) {
          _tmpSetIds = null
        } else {
          _tmpSetIds = _stmt.getText(7)
        }
        val _tmpUuid: String?
        if (_stmt.isNull(8)) {
          _tmpUuid = null
        } else {
          _tmpUuid = _stmt.getText(8)
        }
        _item_1 = Good(_tmpId,_tmpGroupId,_tmpName,_tmpPrice,_tmpRemark,_tmpStock,_tmpImg,_tmpSetIds,_tmpUuid)
        // Adding to the list stored in the map is how getTagWithGoods receives the results.
        _tmpRelation.add(_item_1)
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list because this DAO uses no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
