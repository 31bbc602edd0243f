/*
 * Lists the preference names used across the app; each entry's value is the stored key string,
 * which PreferencesManager turns into a DataStore string key.
 */
package com.example.comiexhibitionhelper.service

enum class PreferencesKeys(val value: String) {
  GroupName("groupName"),
  LocalGroupName("localGroupName"),
  QrcodePrefix("qrcodePrefix"),
  AutoGenSnapshot("autoGenSnapshot"),
  RemoteDatabaseAddress("remoteDatabaseAddress"),
  RemoteToken("remoteToken"),
  LocalDatabaseAddress("localDatabaseAddress"),
  DatabaseType("databaseType"),
  EnableBlueTooth("enableBlueTooth"),
  PrintWhenCreatingTicket("printWhenCreatingTicket"),
  SwitchLayout("SwitchLayout"),
}
