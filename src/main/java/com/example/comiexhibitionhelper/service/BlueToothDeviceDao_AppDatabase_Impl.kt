package com.example.comiexhibitionhelper.service

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

/**
 * Implements BlueToothDeviceDao for AppDatabase on Room's SQLite connection API, in the shape Room
 * 2.7 generates. The database name is part of the class name because BlueToothDatabase declares
 * the same DAO.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class BlueToothDeviceDao_AppDatabase_Impl(
  __db: RoomDatabase,
) : BlueToothDeviceDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBlueToothDevice: EntityInsertAdapter<BlueToothDevice>

  private val __deleteAdapterOfBlueToothDevice: EntityDeleteOrUpdateAdapter<BlueToothDevice>
  init {
    this.__db = __db
    this.__insertAdapterOfBlueToothDevice = object : EntityInsertAdapter<BlueToothDevice>() {
      // OR REPLACE: a device whose address is stored already overwrites that row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `BlueToothDevice` (`address`,`name`,`type`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BlueToothDevice) {
        statement.bindText(1, entity.address)
        statement.bindText(2, entity.name)
        val _tmpType: String? = entity.type
        if (_tmpType == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpType)
        }
      }
    }
    this.__deleteAdapterOfBlueToothDevice = object : EntityDeleteOrUpdateAdapter<BlueToothDevice>() {
      protected override fun createQuery(): String = "DELETE FROM `BlueToothDevice` WHERE `address` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BlueToothDevice) {
        statement.bindText(1, entity.address)
      }
    }
  }

  /**
   * Returns the rowids of the written rows in input order.
   */
  public override suspend fun insertDevice(device: Array<out BlueToothDevice>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfBlueToothDevice.insertAndReturnIdsList(_connection, device)
    _result
  }

  public override suspend fun deletePrinter(device: BlueToothDevice): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __deleteAdapterOfBlueToothDevice.handle(_connection, device)
    _result
  }

  public override suspend fun findAll(): List<BlueToothDevice> {
    val _sql: String = "SELECT * FROM BlueToothDevice"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<BlueToothDevice> = mutableListOf()
        while (_stmt.step()) {
          val _item: BlueToothDevice
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType)
          }
          _item = BlueToothDevice(_tmpAddress,_tmpName,_tmpType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findByType(type: String): List<BlueToothDevice> {
    val _sql: String = "SELECT * FROM BlueToothDevice WHERE type = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<BlueToothDevice> = mutableListOf()
        while (_stmt.step()) {
          val _item: BlueToothDevice
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType)
          }
          _item = BlueToothDevice(_tmpAddress,_tmpName,_tmpType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column is a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
