/*
 * Implements TicketDao over a Room database, turning tickets, their ticket goods and the goods
 * those point to into SQL statements and back into entity objects. Writes go through five
 * statement adapters built once in init, each run on a writable connection inside a transaction.
 * Plain reads prepare a statement, bind ids in list order, walk the rows and close the statement
 * in finally. Reads that pair rows with related entities step the same statement twice: the first
 * pass gathers keys into a LongSparseArray, a private fetch helper fills that array with IN
 * queries, and the second pass builds results from it. Methods that have a body in TicketDao run
 * that inherited body inside one transaction.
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
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGoodAndGood
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketAndTicketGood
import com.example.comiexhibitionhelper.data.model.room.TicketAndTicketGoodAndGood
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.data.model.room.TicketGoodAndGood
import com.example.comiexhibitionhelper.data.model.room.TicketOnlySetRemark
import com.example.comiexhibitionhelper.data.model.room.TicketWithAllGoods
import kotlin.reflect.KClass

/**
 * Takes the database that every method here runs its statements on; the adapters below hold only
 * SQL text and binding rules, and each call hands them a connection obtained from
 * performSuspending.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class TicketDao_Impl(
  __db: RoomDatabase,
) : TicketDao {
  /**
   * Source of connections and transactions for every method; assigned once in init and, being a
   * val, never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole Ticket row; a row that collides on a key or unique column is replaced rather
   * than rejected, see createTicket.
   */
  private val __insertAdapterOfTicket: EntityInsertAdapter<Ticket>

  /**
   * Writes TicketGood rows with the same replace-on-conflict rule as Ticket inserts; used by
   * connectTicketGoods.
   */
  private val __insertAdapterOfTicketGood: EntityInsertAdapter<TicketGood>

  /**
   * Deletes a Ticket by its id alone; no other field of the passed entity is read.
   */
  private val __deleteAdapterOfTicket: EntityDeleteOrUpdateAdapter<Ticket>

  /**
   * Overwrites all eight Ticket columns of the row whose id matches the entity's id.
   */
  private val __updateAdapterOfTicket: EntityDeleteOrUpdateAdapter<Ticket>

  /**
   * Changes only the remark of a Ticket row, addressed by the non-null id of a
   * TicketOnlySetRemark.
   */
  private val __updateAdapterOfTicketOnlySetRemarkAsTicket:
      EntityDeleteOrUpdateAdapter<TicketOnlySetRemark>
  /**
   * The adapters only describe SQL and how to bind an entity; each insert or handleMultiple call
   * applies them against the connection it is given.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfTicket = object : EntityInsertAdapter<Ticket>() {
      // nullif(?, 0) turns an id of 0 into NULL, so an entity with id 0 or null is inserted
      // without a key of its own; if id is the table's integer rowid key, SQLite then assigns one.
      // OR REPLACE deletes a row that collides on a key or unique column and writes the new one
      // instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `Ticket` (`id`,`groupId`,`total`,`createTime`,`remark`,`customId`,`uuid`,`reductionPrice`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Binds in the INSERT's column order: 1 id, 2 groupId, 3 total, 4 createTime, 5 remark, 6
      // customId, 7 uuid, 8 reductionPrice. Nullable fields bind SQL NULL when null; total and
      // createTime are non-null and bound directly.
      protected override fun bind(statement: SQLiteStatement, entity: Ticket) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
        val _tmpGroupId: Int? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpGroupId.toLong())
        }
        statement.bindDouble(3, entity.total)
        statement.bindText(4, entity.createTime)
        val _tmpRemark: String? = entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRemark)
        }
        val _tmpCustomId: String? = entity.customId
        if (_tmpCustomId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCustomId)
        }
        val _tmpUuid: String? = entity.uuid
        if (_tmpUuid == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpUuid)
        }
        val _tmpReductionPrice: Double? = entity.reductionPrice
        if (_tmpReductionPrice == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpReductionPrice)
        }
      }
    }
    this.__insertAdapterOfTicketGood = object : EntityInsertAdapter<TicketGood>() {
      // Same nullif rule as the Ticket insert: a TicketGood with id 0 or null gets its key from
      // the database, while a non-zero id replaces any row that already has that id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `TicketGood` (`id`,`ticketId`,`number`,`goodId`,`remark`) VALUES (nullif(?, 0),?,?,?,?)"

      // Positions follow the column list: 1 id, 2 ticketId, 3 number, 4 goodId, 5 remark; number
      // and goodId are non-null Ints widened to Long.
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
    this.__deleteAdapterOfTicket = object : EntityDeleteOrUpdateAdapter<Ticket>() {
      // A ticket whose id is null binds NULL, and id = NULL matches no row in SQL, so such an
      // entity deletes nothing and adds 0 to the returned count.
      protected override fun createQuery(): String = "DELETE FROM `Ticket` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Ticket) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
      }
    }
    this.__updateAdapterOfTicket = object : EntityDeleteOrUpdateAdapter<Ticket>() {
      // OR ABORT makes a constraint violation fail this statement, undo its change and throw,
      // which ends the caller's transaction. id appears twice, as SET id = ? at position 1 and
      // WHERE id = ? at position 9, and both take entity.id, so the key itself keeps its value.
      protected override fun createQuery(): String = "UPDATE OR ABORT `Ticket` SET `id` = ?,`groupId` = ?,`total` = ?,`createTime` = ?,`remark` = ?,`customId` = ?,`uuid` = ?,`reductionPrice` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Ticket) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
        val _tmpGroupId: Int? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpGroupId.toLong())
        }
        statement.bindDouble(3, entity.total)
        statement.bindText(4, entity.createTime)
        val _tmpRemark: String? = entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRemark)
        }
        val _tmpCustomId: String? = entity.customId
        if (_tmpCustomId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCustomId)
        }
        val _tmpUuid: String? = entity.uuid
        if (_tmpUuid == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpUuid)
        }
        val _tmpReductionPrice: Double? = entity.reductionPrice
        if (_tmpReductionPrice == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpReductionPrice)
        }
        // Position 9 feeds the WHERE clause; reading entity.id again gives the same value as
        // position 1, so a Ticket with id 7 updates row 7 and leaves its id at 7.
        val _tmpId_1: Int? = entity.id
        if (_tmpId_1 == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpId_1.toLong())
        }
      }
    }
    this.__updateAdapterOfTicketOnlySetRemarkAsTicket = object :
        EntityDeleteOrUpdateAdapter<TicketOnlySetRemark>() {
      // Only id and remark are written; groupId, total and the rest of the row keep their stored
      // values, and SET id = ? rewrites the key with the value also used in WHERE.
      protected override fun createQuery(): String = "UPDATE OR ABORT `Ticket` SET `id` = ?,`remark` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TicketOnlySetRemark) {
        // The id is a non-null Int here, so no NULL branch is needed; it is bound twice, at 1 for
        // SET and at 3 for WHERE.
        val _tmpId: Int = entity.id
        statement.bindLong(1, _tmpId.toLong())
        val _tmpRemark: String? = entity.remark
        if (_tmpRemark == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpRemark)
        }
        val _tmpId_1: Int = entity.id
        statement.bindLong(3, _tmpId_1.toLong())
      }
    }
  }

  /**
   * Inserts one ticket on a writable connection inside a transaction and returns the row id
   * reported for the inserted row; with an id of 0 or null this is the key the database chose.
   */
  public override suspend fun createTicket(ticket: Ticket): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfTicket.insertAndReturnId(_connection, ticket)
    _result
  }

  /**
   * Inserts every element of the array inside one transaction, so an exception on any element
   * leaves none of them stored; no ids are returned.
   */
  public override suspend fun connectTicketGoods(ticketGood: Array<out TicketGood>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTicketGood.insert(_connection, ticketGood)
  }

  /**
   * handleMultiple runs the DELETE once per ticket and sums the changed rows, so only tickets that
   * existed are counted: deleting tickets with ids 3 and 99 when only 3 exists returns 1, and
   * passing id 3 twice also returns 1.
   */
  public override suspend fun delete(ticket: Array<out Ticket>): Int =
      performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __deleteAdapterOfTicket.handleMultiple(_connection, ticket)
    _result
  }

  /**
   * Updates each ticket inside one transaction; the changed-row count from handleMultiple is
   * discarded, so a ticket whose id matches no row is skipped without any signal.
   */
  public override suspend fun update(ticket: Array<out Ticket>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfTicket.handleMultiple(_connection, ticket)
  }

  /**
   * Returns how many Ticket rows had their remark rewritten, summed over the array; ids that match
   * no row add 0.
   */
  public override suspend fun updateRemark(ticketRemark: Array<out TicketOnlySetRemark>): Int =
      performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfTicketOnlySetRemarkAsTicket.handleMultiple(_connection, ticketRemark)
    _result
  }

  /**
   * Runs TicketDao's own insert body inside a single transaction, so everything it writes is
   * committed together or, if the body throws, not at all.
   */
  public override suspend fun insert(ticket: Ticket, ticketGoods: List<TicketGood>): Long =
      performInTransactionSuspending(__db) {
    super@TicketDao_Impl.insert(ticket, ticketGoods)
  }

  /**
   * Runs the interface's findAllWithGoods inside one transaction, so each query it issues reads
   * the same database state.
   */
  public override suspend fun findAllWithGoods(): List<TicketAndTicketGoodAndGood> =
      performInTransactionSuspending(__db) {
    super@TicketDao_Impl.findAllWithGoods()
  }

  /**
   * Same wrapping as findAllWithGoods: the inherited body runs inside one transaction.
   */
  public override suspend fun findAllWithGoodsAndDiscounts(): List<TicketWithAllGoods> =
      performInTransactionSuspending(__db) {
    super@TicketDao_Impl.findAllWithGoodsAndDiscounts()
  }

  /**
   * The inherited body for the given ids runs inside one transaction.
   */
  public override suspend fun findByIdsWithGood(ids: List<Int>): List<TicketAndTicketGoodAndGood> =
      performInTransactionSuspending(__db) {
    super@TicketDao_Impl.findByIdsWithGood(ids)
  }

  /**
   * The inherited body runs inside one transaction, so its deletes are committed together or, on
   * an exception, not at all.
   */
  public override suspend fun deleteTicketAndTicketGoods(ticket: Ticket): Int =
      performInTransactionSuspending(__db) {
    super@TicketDao_Impl.deleteTicketAndTicketGoods(ticket)
  }

  /**
   * The IN list is built at call time because its length depends on ids: for ids [4, 9] the SQL
   * becomes SELECT * FROM Ticket WHERE id in (?,?). Being a single statement, it runs read-only
   * without a transaction.
   */
  public override suspend fun findByIds(ids: List<Int>): List<Ticket> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM Ticket WHERE id in (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered from 1, one per element in list order; a repeated id is bound
        // twice and its row still appears once.
        var _argIndex: Int = 1
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        // Indices are looked up by name because SELECT * fixes no column order; a missing column
        // throws before any row is read.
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
          val _item_1: Ticket
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            // Integer columns are read as Long and narrowed with toInt, which keeps only the low
            // 32 bits of a value outside Int range.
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
          // createTime is read without a null check because Ticket takes it as a non-null String.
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
          // Arguments are passed by position in Ticket's constructor order; reordering Ticket's
          // parameters requires reordering them here.
          _item_1 =
              Ticket(_tmpId,_tmpGroupId,_tmpTotal,_tmpCreateTime,_tmpRemark,_tmpCustomId,_tmpUuid,_tmpReductionPrice)
          _result.add(_item_1)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or row read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every ticket with its TicketGood rows. It runs read-only but inside a transaction, so
   * the Ticket scan and the TicketGood query read the same state and a ticket's goods cannot
   * change between them.
   */
  public override suspend fun findAll(): List<TicketAndTicketGood> {
    val _sql: String = "SELECT * FROM Ticket"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfCustomId: Int = getColumnIndexOrThrow(_stmt, "customId")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        // First pass collects the ticket ids so their goods can be loaded together
        val _collectionTicketGood: LongSparseArray<MutableList<TicketGood>> = LongSparseArray()
        // Each row is stepped here just to read its id; the Ticket objects are built in the second
        // pass.
        while (_stmt.step()) {
          val _tmpKey: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfId)
          }
          // A null id is not recorded; such a row later gets its own empty list instead of a
          // lookup.
          if (_tmpKey != null) {
            val _orNull_1: MutableList<TicketGood>? = _collectionTicketGood.get(_tmpKey)
            if (_orNull_1 == null) {
              // An empty list per distinct id is created up front, so a ticket with no goods ends
              // with an empty list rather than a missing entry.
              _collectionTicketGood.put(_tmpKey, mutableListOf())
            }
          }
        }
        // reset rewinds the statement to before its first row, so the same result set can be
        // stepped again for the second pass.
        _stmt.reset()
        // Fills the lists in place, so after this call every recorded id maps to that ticket's
        // goods.
        fetchRelationshipTicketGood(_connection, _collectionTicketGood)
        val _result: MutableList<TicketAndTicketGood> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: TicketAndTicketGood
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
          _item =
              Ticket(_tmpId,_tmpGroupId,_tmpTotal,_tmpCreateTime,_tmpRemark,_tmpCustomId,_tmpUuid,_tmpReductionPrice)
          val _tmpTicketGoodCollection: MutableList<TicketGood>
          val _tmpKey_1: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpKey_1 = null
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          }
          if (_tmpKey_1 != null) {
            val _orNull_1: MutableList<TicketGood>? = _collectionTicketGood.get(_tmpKey_1)
            // The first pass added every non-null id to the map, so this lookup finds a list.
            checkNotNull(_orNull_1)
            _tmpTicketGoodCollection = _orNull_1
          } else {
            // A ticket with a null id has no key to match TicketGood.ticketId against, so it gets
            // a new empty list.
            _tmpTicketGoodCollection = mutableListOf()
          }
          _item_1 = TicketAndTicketGood(_item,_tmpTicketGoodCollection)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as findByIds but with no filter and no related rows, so it binds nothing and
   * needs no transaction.
   */
  public override suspend fun findAllTickets(): List<Ticket> {
    val _sql: String = "SELECT * FROM Ticket"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
          _item =
              Ticket(_tmpId,_tmpGroupId,_tmpTotal,_tmpCreateTime,_tmpRemark,_tmpCustomId,_tmpUuid,_tmpReductionPrice)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads DiscountTicketGood rows for the given ticket ids, each paired with its Good; for ids [1,
   * 2] the SQL ends in ticketId in (?,?). A read transaction keeps the row scan and the Good
   * lookup consistent with each other.
   */
  public override suspend fun findDiscountGoodsByTicketIds(ids: List<Int>):
      List<DiscountTicketGoodAndGood> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM DiscountTicketGood WHERE DiscountTicketGood.ticketId in (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, true) { _connection ->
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
        val _columnIndexOfDiscountId: Int = getColumnIndexOrThrow(_stmt, "discountId")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        // First pass collects the good ids so the goods can be loaded together
        val _collectionGood: LongSparseArray<Good?> = LongSparseArray()
        while (_stmt.step()) {
          val _tmpKey: Long
          // Each distinct goodId is added once with a null placeholder that fetchRelationshipGood
          // replaces with the matching Good.
          _tmpKey = _stmt.getLong(_columnIndexOfGoodId)
          if (!_collectionGood.containsKey(_tmpKey)) {
            _collectionGood.put(_tmpKey, null)
          }
        }
        _stmt.reset()
        // After this call a key still mapped to null has no Good row with that id.
        fetchRelationshipGood(_connection, _collectionGood)
        val _result: MutableList<DiscountTicketGoodAndGood> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: DiscountTicketGoodAndGood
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
          // number, goodId and discountId are read without null checks because DiscountTicketGood
          // takes them as Int.
          _tmpDiscountId = _stmt.getLong(_columnIndexOfDiscountId).toInt()
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          _tmpDiscountTicketGood =
              DiscountTicketGood(_tmpId,_tmpTicketId,_tmpNumber,_tmpGoodId,_tmpDiscountId,_tmpRemark)
          val _tmpGood: Good?
          val _key: Long
          _key = _stmt.getLong(_columnIndexOfGoodId)
          _tmpGood = _collectionGood.get(_key)
          // A goodId with no Good row fails the whole call with IllegalStateException; the partial
          // result is dropped and the statement is still closed in finally.
          if (_tmpGood == null) {
            error("Relationship item 'good' was expected to be NON-NULL but is NULL in @Relation involving a parent column named 'goodId' and entityColumn named 'id'.")
          }
          // Rows that share a goodId receive the same Good instance from the map.
          _item_1 = DiscountTicketGoodAndGood(_tmpDiscountTicketGood,_tmpGood)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same two-pass shape as findDiscountGoodsByTicketIds, over TicketGood rows, which have no
   * discountId column.
   */
  public override suspend fun findByTicketIds(ids: List<Int>): List<TicketGoodAndGood> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM TicketGood WHERE TicketGood.ticketId in (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, true) { _connection ->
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
          // As in findDiscountGoodsByTicketIds, a TicketGood pointing at a missing Good aborts the
          // call with IllegalStateException.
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
   * Deletes every TicketGood whose ticketId equals the argument, not the row whose own id does;
   * returns how many rows were removed, 0 when the ticket had none.
   */
  public override suspend fun deleteTicketGoodsById(id: Int): Int {
    val _sql: String = "DELETE FROM TicketGood WHERE ticketId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // A DELETE yields no rows, so a single step runs it to completion.
        _stmt.step()
        // Reads the connection's changed-row count for the statement just stepped; another write
        // on this connection before this read would replace that count.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Appends to each list in _map the TicketGood rows whose ticketId equals its key; keys come from
   * the map, rows go back into the same lists, and nothing is returned.
   */
  private fun fetchRelationshipTicketGood(_connection: SQLiteConnection,
      _map: LongSparseArray<MutableList<TicketGood>>) {
    // With no keys there is nothing to look up, so no query runs and the map stays as it is.
    if (_map.isEmpty()) {
      return
    }
    // Large key sets are fetched in chunks to stay within the bind-argument limit
    if (_map.size() > 999) {
      // The true flag marks the values as lists filled in place, so no chunk's rows need copying
      // back; 2,500 keys run as chunks of 999, 999 and 502.
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        fetchRelationshipTicketGood(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`ticketId`,`number`,`goodId`,`remark` FROM `TicketGood` WHERE `ticketId` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // Keys are bound in the map's index order, matching the placeholder count built from the same
    // size.
    var _argIndex: Int = 1
    for (_index in 0 until _map.size()) {
      val _item: Long = _map.keyAt(_index)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // The key column is looked up by name; if it is absent the method returns early, and the
      // finally block still closes the statement.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "ticketId")
      if (_itemKeyIndex == -1) {
        return
      }
      // Positions 0 to 4 follow the explicit column list in the SELECT above; changing that list
      // requires changing these.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfTicketId: Int = 1
      val _columnIndexOfNumber: Int = 2
      val _columnIndexOfGoodId: Int = 3
      val _columnIndexOfRemark: Int = 4
      while (_stmt.step()) {
        val _tmpKey: Long?
        if (_stmt.isNull(_itemKeyIndex)) {
          _tmpKey = null
        } else {
          _tmpKey = _stmt.getLong(_itemKeyIndex)
        }
        if (_tmpKey != null) {
          // Rows whose ticketId is not a requested key are skipped.
          val _tmpRelation: MutableList<TicketGood>? = _map.get(_tmpKey)
          if (_tmpRelation != null) {
            val _item_1: TicketGood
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
            _item_1 = TicketGood(_tmpId,_tmpTicketId,_tmpNumber,_tmpGoodId,_tmpRemark)
            // Adding to the list held by the map is what delivers the row, since the caller reads
            // the same list objects.
            _tmpRelation.add(_item_1)
          }
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Replaces each null placeholder in _map with the Good whose id equals the key; keys with no
   * Good row keep null, which both callers turn into an error.
   */
  private fun fetchRelationshipGood(_connection: SQLiteConnection, _map: LongSparseArray<Good?>) {
    if (_map.isEmpty()) {
      return
    }
    // Large key sets are fetched in chunks to stay within the bind-argument limit
    if (_map.size() > 999) {
      // The false flag marks the values as single objects, so each chunk's filled entries are
      // copied back into _map; 1,200 goods run as chunks of 999 and 201.
      recursiveFetchLongSparseArray(_map, false) { _tmpMap ->
        fetchRelationshipGood(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // This column order fixes the positions 0 to 8 read below.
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
          // Only requested keys are written, so rows for other ids cannot add entries to _map.
          if (_map.containsKey(_tmpKey)) {
            val _item_1: Good?
            val _tmpId: Int?
            if (_stmt.isNull(_columnIndexOfId)) {
              _tmpId = null
            } else {
              _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
            }
            val _tmpGroupId: Int
            // groupId, name, price and stock are read without null checks because Good takes them
            // as non-null values.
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
            _item_1 =
                Good(_tmpId,_tmpGroupId,_tmpName,_tmpPrice,_tmpRemark,_tmpStock,_tmpImg,_tmpSetIds,_tmpUuid)
            // put overwrites this key's null placeholder with the loaded Good.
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
     * Reports that no type converter classes are needed; every column here maps directly to Int,
     * Long, Double or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
