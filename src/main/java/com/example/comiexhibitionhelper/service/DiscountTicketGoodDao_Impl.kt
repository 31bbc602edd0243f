/*
 * Stores and reads DiscountTicketGood rows in SQLite through Room. It binds entity fields to
 * statement parameters by position and reads result rows back by column name. The init block
 * builds one adapter each for insert, delete and update, and the write methods reuse them inside a
 * writable transaction. Each finder prepares its own statement, binds the single key, steps
 * through the rows and closes the statement in finally. findWithGoodsByTicketId also collects the
 * distinct goodId values and loads the matching Good rows through fetchGoodRelationship into a
 * LongSparseArray. It then pairs each row with its Good and fails if any Good is absent.
 */
package com.example.comiexhibitionhelper.service

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGoodAndGood
import com.example.comiexhibitionhelper.data.model.room.Good

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
class DiscountTicketGoodDao_Impl(
  __db: RoomDatabase,
) : DiscountTicketGoodDao {
  /**
   * Database handle that every method runs its work on via performSuspending, which hands the
   * block a connection.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfDiscountTicketGood: EntityInsertAdapter<DiscountTicketGood>

  private val __deleteAdapterOfDiscountTicketGood: EntityDeleteOrUpdateAdapter<DiscountTicketGood>

  private val __updateAdapterOfDiscountTicketGood: EntityDeleteOrUpdateAdapter<DiscountTicketGood>
  /**
   * Adapters are created once here and reused on every call; each pairs its SQL with a bind order
   * that must match that SQL's placeholders.
   */
  init {
    this.__db = __db
    // With INSERT OR ABORT, a constraint conflict throws instead of replacing or skipping, so
    // callers of create and createMultiple see the failure as an exception.
    this.__insertAdapterOfDiscountTicketGood = object : EntityInsertAdapter<DiscountTicketGood>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `DiscountTicketGood` (`id`,`ticketId`,`number`,`goodId`,`discountId`,`remark`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DiscountTicketGood) {
        // A null id is bound as SQL NULL, so the id column's value comes from the table
        // definition.
        val _tmpid: Int? = entity.id
        if (_tmpid == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpid.toLong())
        }
        val _tmpticketId: Int? = entity.ticketId
        if (_tmpticketId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpticketId.toLong())
        }
        // number, goodId and discountId are non-null Ints, so they are bound as longs with no null
        // branch.
        statement.bindLong(3, entity.number.toLong())
        statement.bindLong(4, entity.goodId.toLong())
        statement.bindLong(5, entity.discountId.toLong())
        val _tmpremark: String? = entity.remark
        if (_tmpremark == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpremark)
        }
      }
    }
    // Matches by id only; an entity whose id is null binds NULL, and id = NULL is never true in
    // SQL, so that entity deletes nothing and counts as 0.
    this.__deleteAdapterOfDiscountTicketGood = object : EntityDeleteOrUpdateAdapter<DiscountTicketGood>() {
      protected override fun createQuery(): String = "DELETE FROM `DiscountTicketGood` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DiscountTicketGood) {
        val _tmpid: Int? = entity.id
        if (_tmpid == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpid.toLong())
        }
      }
    }
    this.__updateAdapterOfDiscountTicketGood = object : EntityDeleteOrUpdateAdapter<DiscountTicketGood>() {
      // Parameters 1 to 6 carry the new values and 7 is the WHERE key; both come from entity.id,
      // so this adapter cannot move a row to a different id.
      protected override fun createQuery(): String = "UPDATE OR ABORT `DiscountTicketGood` SET `id` = ?,`ticketId` = ?,`number` = ?,`goodId` = ?,`discountId` = ?,`remark` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DiscountTicketGood) {
        val _tmpid: Int? = entity.id
        if (_tmpid == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpid.toLong())
        }
        val _tmpticketId: Int? = entity.ticketId
        if (_tmpticketId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpticketId.toLong())
        }
        statement.bindLong(3, entity.number.toLong())
        statement.bindLong(4, entity.goodId.toLong())
        statement.bindLong(5, entity.discountId.toLong())
        val _tmpremark: String? = entity.remark
        if (_tmpremark == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpremark)
        }
        // Second read of id fills the WHERE parameter; with a null id no row matches and the
        // update reports 0.
        val _tmpid_1: Int? = entity.id
        if (_tmpid_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpid_1.toLong())
        }
      }
    }
  }

  /**
   * Runs writable (isReadOnly false) inside a transaction and returns the rowid SQLite assigned to
   * the new row.
   */
  public override suspend fun create(discountTicketGood: DiscountTicketGood): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfDiscountTicketGood.insertAndReturnId(_connection, discountTicketGood)
    _result
  }

  /**
   * All inserts share one transaction, so if one throws on a conflict the earlier ones roll back.
   * The ids come back in array order, and an empty array gives an empty list.
   */
  public override suspend fun createMultiple(discountTicketGood: Array<out DiscountTicketGood>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfDiscountTicketGood.insertAndReturnIdsList(_connection, discountTicketGood)
    _result
  }

  /**
   * handleMultiple runs the DELETE once per entity and sums the affected rows. For example, three
   * entities where one id matches no row return 2, and an empty array returns 0.
   */
  public override suspend fun delete(discountTicketGood: Array<out DiscountTicketGood>): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __deleteAdapterOfDiscountTicketGood.handleMultiple(_connection, discountTicketGood)
    _result
  }

  /**
   * Counts like delete: the rows whose id matched, summed across the array, all in one
   * transaction.
   */
  public override suspend fun update(discountTicketGood: Array<out DiscountTicketGood>): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfDiscountTicketGood.handleMultiple(_connection, discountTicketGood)
    _result
  }

  /**
   * Read-only and outside a transaction, since there is just one SELECT; each row becomes a
   * DiscountTicketGood, and no match gives an empty list.
   */
  public override suspend fun findByTicketId(ticketId: Int): List<DiscountTicketGood> {
    val _sql: String = "SELECT * FROM DiscountTicketGood WHERE ticketId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ticketId.toLong())
        // Columns are found by name because SELECT * returns them in table order; a missing column
        // throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfDiscountId: Int = getColumnIndexOrThrow(_stmt, "discountId")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<DiscountTicketGood> = mutableListOf()
        while (_stmt.step()) {
          val _item: DiscountTicketGood
          // Nullable columns are checked with isNull first because getLong on a NULL yields 0, not
          // null.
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
          val _tmpDiscountId: Int
          _tmpDiscountId = _stmt.getLong(_columnIndexOfDiscountId).toInt()
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          _item = DiscountTicketGood(_tmpId,_tmpTicketId,_tmpNumber,_tmpGoodId,_tmpDiscountId,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when reading or building a row
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Read-only but in a transaction, so this SELECT and the Good lookup in fetchGoodRelationship
   * see the same database state.
   */
  public override suspend fun findWithGoodsByTicketId(ticketId: Int): List<DiscountTicketGoodAndGood> {
    val _sql: String = "SELECT * FROM DiscountTicketGood WHERE ticketId = ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ticketId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfDiscountId: Int = getColumnIndexOrThrow(_stmt, "discountId")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        // Keys are goodId values mapped to null placeholders, and duplicates collapse. For
        // example, rows with goodId 5, 5 and 7 leave keys 5 and 7, so the Good query asks for two
        // ids.
        val _collectionGood: LongSparseArray<Good?> = LongSparseArray<Good?>()
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfGoodId)
          _collectionGood.put(_tmpKey, null)
        }
        // reset rewinds the statement so the second loop reads the same rows again; the ticketId
        // binding is kept.
        _stmt.reset()
        // Replaces each placeholder with the Good whose id equals the key; keys with no Good row
        // stay null.
        fetchGoodRelationship(_connection, _collectionGood)
        val _result: MutableList<DiscountTicketGoodAndGood> = mutableListOf()
        while (_stmt.step()) {
          val _item: DiscountTicketGoodAndGood
          val _tmpDiscountTicketGood: DiscountTicketGood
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
          val _tmpDiscountId: Int
          _tmpDiscountId = _stmt.getLong(_columnIndexOfDiscountId).toInt()
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          _tmpDiscountTicketGood = DiscountTicketGood(_tmpId,_tmpTicketId,_tmpNumber,_tmpGoodId,_tmpDiscountId,_tmpRemark)
          val _tmpGoodCollectionGood: Good?
          val _tmpKey_1: Long
          // Looks up by the raw long goodId, the same key form used when the map was filled.
          _tmpKey_1 = _stmt.getLong(_columnIndexOfGoodId)
          _tmpGoodCollectionGood = _collectionGood.get(_tmpKey_1)
          // A goodId with no loaded Good leaves null here, and error throws IllegalStateException,
          // so the whole call fails rather than returning a partial list.
          if (_tmpGoodCollectionGood == null) {
            error("Relationship item 'good' was expected to be NON-NULL but is NULL in @Relation involving a parent column named 'goodId' and entityColumn named 'id'.")
          }
          _item = DiscountTicketGoodAndGood(_tmpDiscountTicketGood,_tmpGoodCollectionGood)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as findByTicketId, filtered on discountId instead.
   */
  public override suspend fun findByDiscountId(discountId: Int): List<DiscountTicketGood> {
    val _sql: String = "SELECT * FROM DiscountTicketGood WHERE discountId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, discountId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfDiscountId: Int = getColumnIndexOrThrow(_stmt, "discountId")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<DiscountTicketGood> = mutableListOf()
        while (_stmt.step()) {
          val _item: DiscountTicketGood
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
          val _tmpDiscountId: Int
          _tmpDiscountId = _stmt.getLong(_columnIndexOfDiscountId).toInt()
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          _item = DiscountTicketGood(_tmpId,_tmpTicketId,_tmpNumber,_tmpGoodId,_tmpDiscountId,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping again, filtered on goodId, so the list may hold rows from many tickets.
   */
  public override suspend fun findByGoodId(goodId: Int): List<DiscountTicketGood> {
    val _sql: String = "SELECT * FROM DiscountTicketGood WHERE goodId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, goodId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfDiscountId: Int = getColumnIndexOrThrow(_stmt, "discountId")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<DiscountTicketGood> = mutableListOf()
        while (_stmt.step()) {
          val _item: DiscountTicketGood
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
          val _tmpDiscountId: Int
          _tmpDiscountId = _stmt.getLong(_columnIndexOfDiscountId).toInt()
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          _item = DiscountTicketGood(_tmpId,_tmpTicketId,_tmpNumber,_tmpGoodId,_tmpDiscountId,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writable transaction: one step runs the DELETE, then getTotalChangedRows reads SQLite's change
   * count on the same connection, e.g. 3 when three rows carried that ticketId.
   */
  public override suspend fun deleteByTicketId(ticketId: Int): Int {
    val _sql: String = "DELETE FROM DiscountTicketGood WHERE ticketId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ticketId.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills _map in place, setting each key's value to the Good with that id; the caller reads
   * results from the same map it passed in.
   */
  private fun fetchGoodRelationship(_connection: SQLiteConnection, _map: LongSparseArray<Good?>) {
    // An empty map would build IN () with no placeholders, so nothing is queried.
    if (_map.isEmpty()) {
      return
    }
    // Too many keys for one IN (...) query: fetch in smaller chunks
    if (_map.size() > 999) {
      // recursiveFetchLongSparseArray splits the keys into sub-maps and calls back for each one.
      // It then copies the loaded Goods into the original map, so 2500 keys, for example, run
      // three queries.
      recursiveFetchLongSparseArray(_map, false) { _tmpMap ->
        fetchGoodRelationship(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`groupId`,`name`,`price`,`remark`,`stock`,`img`,`setIds`,`uuid` FROM `Good` WHERE `id` IN (")
    val _inputSize: Int = _map.size()
    // appendPlaceholders writes one comma-separated question mark per key, e.g. ?,?,? for three
    // keys, matching the binding loop below.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // Parameters are 1-based, so the key at map index i binds parameter i + 1.
    var _argIndex: Int = 1
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // getColumnIndex returns -1 when the column is absent; then no Good is loaded and every
      // placeholder stays null.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "id")
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed indices hold because the SELECT names the nine columns explicitly in this order.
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
        // A row with a NULL id cannot match any key and is skipped.
        if (_tmpKey == null) {
          continue
        }
        // Only requested keys are filled, and put overwrites the null placeholder with the loaded
        // Good.
        if (_map.containsKey(_tmpKey)) {
          val _item_1: Good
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
    } finally {
      // Runs on every exit, including the early return when the id column is missing.
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every mapped column here is read as Int, Double or
     * String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
