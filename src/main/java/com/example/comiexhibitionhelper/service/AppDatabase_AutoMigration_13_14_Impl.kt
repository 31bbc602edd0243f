package com.example.comiexhibitionhelper.service

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

/**
 * The step from schema 13 to 14 that AppDatabase_Impl registers. Schema 13 is recorded nowhere, so
 * this step changes nothing: an older file reaches version 15 unchanged and is then checked by
 * onValidateSchema, which fails for any table that differs.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class AppDatabase_AutoMigration_13_14_Impl : Migration {
  public constructor() : super(13, 14)

  public override fun migrate(connection: SQLiteConnection) {
  }
}
