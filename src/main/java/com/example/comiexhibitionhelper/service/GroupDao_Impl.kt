package com.example.comiexhibitionhelper.service

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.comiexhibitionhelper.data.model.room.Group

import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
class GroupDao_Impl(
  __db: RoomDatabase,
) : GroupDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfGroup: EntityInsertAdapter<Group>

  private val __updateAdapterOfGroup: EntityDeleteOrUpdateAdapter<Group>
  init {
    this.__db = __db
    this.__insertAdapterOfGroup = object : EntityInsertAdapter<Group>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `Group` (`id`,`name`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Group) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
        statement.bindText(2, entity.name)
      }
    }
    this.__updateAdapterOfGroup = object : EntityDeleteOrUpdateAdapter<Group>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `Group` SET `id` = ?,`name` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Group) {
        val _tmpId: Int? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId.toLong())
        }
        statement.bindText(2, entity.name)
        val _tmpId_1: Int? = entity.id
        if (_tmpId_1 == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpId_1.toLong())
        }
      }
    }
  }

  @Suppress("UNCHECKED_CAST")
  override suspend fun create(group: Group): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGroup.insertAndReturnId(_connection, group)
    _result
  }

  @Suppress("UNCHECKED_CAST")
  override suspend fun update(group: Array<out Group>): Int = performSuspending(__db, false, true) { _connection ->
    var _total: Int = 0
    _total += __updateAdapterOfGroup.handleMultiple(_connection, group)
    _total
  }

  @Suppress("UNCHECKED_CAST")
  override suspend fun getByName(name: String): Group? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * from `Group` WHERE name = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _result: Group?
      if (_stmt.step()) {
        val _tmpId: Int?
        if (_stmt.isNull(_columnIndexOfId)) {
          _tmpId = null
        } else {
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
        }
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        _result = Group(
          id = _tmpId,
          name = _tmpName,
        )
      } else {
        _result = null
      }
      _result
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
