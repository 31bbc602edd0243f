/*
 * Stores and reads Discount rows in a RoomDatabase and, on request, pairs each Discount with the
 * Good its goodId points at. Writes go through three adapters built once in init and run inside
 * performSuspending with a writable transaction. Plain reads prepare a SELECT, resolve column
 * positions by name, and map each row into a Discount. Relation reads take two passes over one
 * statement. The first pass gathers the distinct goodId keys into a LongSparseArray, the private
 * fetcher then fills that map with Good rows in one IN query, and a reset lets the second pass
 * build each DiscountWithGood from the filled map.
 */
package com.example.comiexhibitionhelper.service

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.example.comiexhibitionhelper.data.model.room.Discount
import com.example.comiexhibitionhelper.data.model.room.DiscountWithGood
import com.example.comiexhibitionhelper.data.model.room.Good

import kotlin.reflect.KClass

/**
 * The database is taken once at construction, and the three adapters below are created in init and
 * reused by every write call.
 */
@Suppress("KotlinRedundantDiagnosticSuppress", "LocalVariableName", "UNCHECKED_CAST", "ConvertSecondaryConstructorToPrimary", "RedundantNullableReturnType", "CAST_NEVER_SUCCEEDS")
class DiscountDao_Impl(
  __db: RoomDatabase,
) : DiscountDao {
  /**
   * Every method passes this database to performSuspending. Writes pass (false, true) for a
   * writable transaction. Single-table reads pass (true, false), and relation reads pass (true,
   * true) so that both queries run in one read transaction.
   */
  private val __db: RoomDatabase

  /**
   * Used by create. It binds all ten Discount columns into the ten INSERT placeholders in the same
   * order as the column list.
   */
  private val __insertAdapterOfDiscount: EntityInsertAdapter<Discount>

  /**
   * Used by delete. It binds only the id, because the DELETE matches on id alone.
   */
  private val __deleteAdapterOfDiscount: EntityDeleteOrUpdateAdapter<Discount>

  /**
   * Used by update. It binds eleven parameters: the ten SET values, then the id again for the
   * WHERE clause.
   */
  private val __updateAdapterOfDiscount: EntityDeleteOrUpdateAdapter<Discount>
  init {
    this.__db = __db
    // OR ABORT makes a constraint conflict, such as a duplicate unique id, fail the statement with
    // an error instead of replacing the existing row.
    this.__insertAdapterOfDiscount = object : EntityInsertAdapter<Discount>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `Discount` (`id`,`name`,`type`,`groupId`,`conditionPrice`,`goodId`,`goodNum`,`reductionPrice`,`isActive`,`remark`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Discount) {
        // A null id becomes SQL NULL in slot 1. goodId, goodNum, reductionPrice and remark use the
        // same null-or-value pattern, while name, type, groupId and conditionPrice are bound with
        // no null check.
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
        statement.bindText(2, entity.name)
        // SQLiteStatement binds integers as 64-bit, so the Int fields are widened with toLong.
        statement.bindLong(3, entity.type.toLong())
        statement.bindLong(4, entity.groupId.toLong())
        statement.bindDouble(5, entity.conditionPrice)
        val _tmpGoodId: Int? = entity.goodId
        if (_tmpGoodId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpGoodId.toLong())
        }
        val _tmpGoodNum: Int? = entity.goodNum
        if (_tmpGoodNum == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpGoodNum.toLong())
        }
        val _tmpReductionPrice: Double? = entity.reductionPrice
        if (_tmpReductionPrice == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpReductionPrice)
        }
        // The Boolean is stored as the integer 1 or 0. The read paths turn any nonzero value back
        // into true, so a stored 1 reads back as true.
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmpRemark: String? = entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpRemark)
        }
      }
    }
    this.__deleteAdapterOfDiscount = object : EntityDeleteOrUpdateAdapter<Discount>() {
      // Rows are matched by id only. For a Discount with a null id the bound NULL makes `id =
      // NULL` match no row, so that element deletes nothing and adds 0 to the count.
      protected override fun createQuery(): String = "DELETE FROM `Discount` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Discount) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
      }
    }
    this.__updateAdapterOfDiscount = object : EntityDeleteOrUpdateAdapter<Discount>() {
      // Placeholders 1 to 10 set every column, id included, and placeholder 11 picks the row to
      // change. OR ABORT fails the statement on a constraint conflict.
      protected override fun createQuery(): String = "UPDATE OR ABORT `Discount` SET `id` = ?,`name` = ?,`type` = ?,`groupId` = ?,`conditionPrice` = ?,`goodId` = ?,`goodNum` = ?,`reductionPrice` = ?,`isActive` = ?,`remark` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Discount) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.type.toLong())
        statement.bindLong(4, entity.groupId.toLong())
        statement.bindDouble(5, entity.conditionPrice)
        val _tmpGoodId: Int? = entity.goodId
        if (_tmpGoodId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpGoodId.toLong())
        }
        val _tmpGoodNum: Int? = entity.goodNum
        if (_tmpGoodNum == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpGoodNum.toLong())
        }
        val _tmpReductionPrice: Double? = entity.reductionPrice
        if (_tmpReductionPrice == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpReductionPrice)
        }
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmpRemark: String? = entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpRemark)
        }
        // Slot 11 reads entity.id again, so the row is located by the same id it is written back
        // with. A null id here matches no row and the update counts 0.
        val _tmpId_1: Int? = entity.id
        if (_tmpId_1 == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpId_1.toLong())
        }
      }
    }
  }

  /**
   * Inserts one Discount in a writable transaction and returns the new row's id as a Long from
   * insertAndReturnId. A constraint conflict surfaces as an exception from the ABORT clause.
   */
  public override suspend fun create(discount: Discount): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDiscount.insertAndReturnId(_connection, discount)
  }

  /**
   * Runs the DELETE once per array element inside one transaction and returns the summed count of
   * rows removed. An empty array returns 0, and elements whose id matches nothing add 0.
   */
  public override suspend fun delete(discount: Array<out Discount>): Int = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfDiscount.handleMultiple(_connection, discount)
  }

  /**
   * Runs the UPDATE once per element in one transaction and returns the total rows changed. For
   * example, updating three Discounts where one id no longer exists returns 2.
   */
  public override suspend fun update(discount: Array<out Discount>): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfDiscount.handleMultiple(_connection, discount)
  }

  /**
   * Lists a group's active discounts in a read-only call without a transaction. Only rows whose
   * isActive is stored exactly as 1 match the filter, although the mapping below would read any
   * nonzero value as true.
   */
  public override suspend fun findActiveByGroupId(groupId: Int): List<Discount> {
    val _sql: String = "SELECT * FROM Discount WHERE groupId = ? AND isActive = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        // Column positions are looked up by name once, before stepping, because SELECT * fixes no
        // order in this code. getColumnIndexOrThrow throws if a named column is missing from the
        // result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<Discount> = mutableListOf<Discount>()
        // Each step advances to the next row. A group with no matching rows leaves the loop at
        // once and returns an empty list.
        while (_stmt.step()) {
          val _item: Discount
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            // SQLite integers are read as Long and narrowed with toInt, which keeps the low 32
            // bits. For example, 4294967301 would become 5.
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          // name is read with no isNull check, so the mapping treats it as a column that always
          // holds text.
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          // Any nonzero stored value maps to true. For example, 1 gives true and 0 gives false.
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          // The constructor arguments are positional. Their order has to match Discount's
          // constructor parameters, or values would land in the wrong fields.
          _item = Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block closes the statement even when a column lookup or row mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Lists a group's active discounts, each paired with its Good. The transaction flag keeps the
   * Discount query and the Good query inside one read transaction.
   */
  public override suspend fun findActiveWithGoodsByGroupId(groupId: Int): List<DiscountWithGood> {
    val _sql: String = "SELECT * FROM Discount WHERE groupId = ? AND isActive = 1"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        // The map is keyed by goodId and starts with null placeholder values. The fetcher replaces
        // these with Good objects.
        val _collectionGood: LongSparseArray<Good?> = LongSparseArray<Good?>()
        // The first pass only collects keys. Rows with a null goodId are skipped, and duplicate
        // ids collapse. For example, goodIds 7, 7, 9 and null give the keys {7, 9}.
        while (_stmt.step()) {
          val _tmpKey: Long?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfGoodId)
          }
          if (_tmpKey != null) {
            _collectionGood.put(_tmpKey, null)
          }
        }
        // reset rewinds the statement to before the first row and keeps the bound groupId, so the
        // second loop steps over the same rows again.
        _stmt.reset()
        // Fills the map's values in place. Keys with no Good row keep their null value.
        __fetchRelationshipGoodAscomExampleComiexhibitionhelperDataModelRoomGood(_connection,
            _collectionGood)
        val _result: MutableList<DiscountWithGood> = mutableListOf<DiscountWithGood>()
        while (_stmt.step()) {
          val _item: DiscountWithGood
          val _tmpDiscount: Discount
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          _tmpDiscount = Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark)
          // The lookup key is the goodId read again as a Long, matching the Long keys stored in
          // the map rather than the Int copy used for the Discount.
          val _tmpGoodCollectionKey: Long?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodCollectionKey = null
          } else {
            _tmpGoodCollectionKey = _stmt.getLong(_columnIndexOfGoodId)
          }
          val _tmpGoodRelation: Good?
          if (_tmpGoodCollectionKey != null && _collectionGood.containsKey(_tmpGoodCollectionKey)) {
            _tmpGoodRelation = _collectionGood.get(_tmpGoodCollectionKey)
          } else {
            _tmpGoodRelation = null
          }
          // One DiscountWithGood is added per Discount row, so the list has as many entries as the
          // first pass saw rows.
          _item = DiscountWithGood(_tmpDiscount,_tmpGoodRelation)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads one Discount by id in a read-only call without a transaction. Returns null when no row
   * matches.
   */
  public override suspend fun findById(id: Int): Discount? {
    val _sql: String = "SELECT * FROM Discount WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: Discount?
        if (_stmt.step()) {
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          // The same positional constructor order as the list queries applies here.
          _result = Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark)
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
   * Loads one Discount by id together with its Good, using the same collect, fetch, reset and map
   * sequence as the list relation queries, inside one read transaction.
   */
  public override suspend fun findWithGoodById(id: Int): DiscountWithGood? {
    val _sql: String = "SELECT * FROM Discount WHERE id = ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _collectionGood: LongSparseArray<Good?> = LongSparseArray<Good?>()
        // The first pass still loops over every matching row to gather goodId keys, although only
        // the first row is mapped afterwards.
        while (_stmt.step()) {
          val _tmpKey: Long?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfGoodId)
          }
          if (_tmpKey != null) {
            _collectionGood.put(_tmpKey, null)
          }
        }
        // Rewinds the statement with the id binding kept, so the single step below reads the first
        // row again.
        _stmt.reset()
        __fetchRelationshipGoodAscomExampleComiexhibitionhelperDataModelRoomGood(_connection,
            _collectionGood)
        // The result stays null when the query returned no row. In that case the map was empty and
        // the fetcher returned without querying.
        val _result: DiscountWithGood?
        if (_stmt.step()) {
          val _tmpDiscount: Discount
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          _tmpDiscount = Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark)
          val _tmpGoodCollectionKey: Long?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodCollectionKey = null
          } else {
            _tmpGoodCollectionKey = _stmt.getLong(_columnIndexOfGoodId)
          }
          val _tmpGoodRelation: Good?
          if (_tmpGoodCollectionKey != null && _collectionGood.containsKey(_tmpGoodCollectionKey)) {
            _tmpGoodRelation = _collectionGood.get(_tmpGoodCollectionKey)
          } else {
            _tmpGoodRelation = null
          }
          _result = DiscountWithGood(_tmpDiscount,_tmpGoodRelation)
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
   * Lists every discount in a group, active or not, using the same row mapping as
   * findActiveByGroupId.
   */
  public override suspend fun findAllByGroupId(groupId: Int): List<Discount> {
    val _sql: String = "SELECT * FROM Discount WHERE groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<Discount> = mutableListOf<Discount>()
        while (_stmt.step()) {
          val _item: Discount
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          _item = Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every discount in a group, active or not, each paired with its Good. It follows the
   * two-pass pattern of findActiveWithGoodsByGroupId without the isActive filter.
   */
  public override suspend fun findAllWithGoodsByGroupId(groupId: Int): List<DiscountWithGood> {
    val _sql: String = "SELECT * FROM Discount WHERE groupId = ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _collectionGood: LongSparseArray<Good?> = LongSparseArray<Good?>()
        // The first pass collects the distinct non-null goodIds across the whole group, so each
        // Good is fetched once no matter how many discounts share it.
        while (_stmt.step()) {
          val _tmpKey: Long?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfGoodId)
          }
          if (_tmpKey != null) {
            _collectionGood.put(_tmpKey, null)
          }
        }
        // The rewind keeps the groupId binding, so the second pass revisits exactly the rows
        // counted above.
        _stmt.reset()
        __fetchRelationshipGoodAscomExampleComiexhibitionhelperDataModelRoomGood(_connection,
            _collectionGood)
        val _result: MutableList<DiscountWithGood> = mutableListOf<DiscountWithGood>()
        while (_stmt.step()) {
          val _item: DiscountWithGood
          val _tmpDiscount: Discount
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          _tmpDiscount = Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark)
          val _tmpGoodCollectionKey: Long?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodCollectionKey = null
          } else {
            _tmpGoodCollectionKey = _stmt.getLong(_columnIndexOfGoodId)
          }
          val _tmpGoodRelation: Good?
          if (_tmpGoodCollectionKey != null && _collectionGood.containsKey(_tmpGoodCollectionKey)) {
            _tmpGoodRelation = _collectionGood.get(_tmpGoodCollectionKey)
          } else {
            _tmpGoodRelation = null
          }
          // Discounts without a goodId, or whose Good row is absent, get a null good here.
          _item = DiscountWithGood(_tmpDiscount,_tmpGoodRelation)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills the values of _map with Good rows whose id is one of its keys, changing the caller's map
   * in place. Keys with no matching Good keep the null placeholder, and the callers read that as
   * "no good".
   */
  private
      fun __fetchRelationshipGoodAscomExampleComiexhibitionhelperDataModelRoomGood(_connection: SQLiteConnection,
      _map: LongSparseArray<Good?>) {
    // An empty map means there is nothing to look up, and returning here also avoids building an
    // empty `IN ()` list.
    if (_map.isEmpty()) {
      return
    }
    // Above 999 keys, recursiveFetchLongSparseArray calls this method again on smaller maps, so no
    // single IN list binds more than 999 parameters. For example, 2,500 keys run as three queries.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, false) { _tmpMap ->
        __fetchRelationshipGoodAscomExampleComiexhibitionhelperDataModelRoomGood(_connection,
            _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The column list is written out explicitly, so the fixed indices 0 to 8 below match these
    // positions.
    _stringBuilder.append("SELECT `id`,`groupId`,`name`,`price`,`remark`,`stock`,`img`,`setIds`,`uuid` FROM `Good` WHERE `id` IN (")
    val _inputSize: Int = _map.size()
    // Appends one placeholder per key. For example, 3 keys give `IN (?,?,?)`.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Keys are bound from index 1 in the map's ascending key order, and the placeholder count
    // equals the map size, so every placeholder gets a value.
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // If the result has no id column, the method returns with all values still null. The return
      // sits inside try, so finally still closes the statement.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "id")
      if (_itemKeyIndex == -1) {
        return
      }
      // These positions follow the SELECT list above and must change with it.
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
        // Only rows whose id is a requested key are stored. A row whose id is null is skipped.
        if (_tmpKey != null && _map.containsKey(_tmpKey)) {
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
          // Good's constructor arguments are positional in the SELECT order: id, groupId, name,
          // price, remark, stock, img, setIds, uuid.
          _item_1 = Good(_tmpId,_tmpGroupId,_tmpName,_tmpPrice,_tmpRemark,_tmpStock,_tmpImg,_tmpSetIds,_tmpUuid)
          // Replaces the null placeholder for this key with the loaded Good. A second row with the
          // same id would overwrite the first.
          _map.put(_tmpKey, _item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are used by this DAO, because every column maps straight to an Int, Long,
   * Double, String or Boolean, so the converter list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
