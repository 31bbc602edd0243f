package com.example.comiexhibitionhelper.service

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

/**
 * The step from schema 11 to 12 that AppDatabase_Impl registers. Schema 11 is recorded nowhere, so
 * this step changes nothing: an older file reaches version 15 unchanged and is then checked by
 * onValidateSchema, which fails for any table that differs.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class AppDatabase_AutoMigration_11_12_Impl : Migration {
  public constructor() : super(11, 12)

  public override fun migrate(connection: SQLiteConnection) {
  }
}
