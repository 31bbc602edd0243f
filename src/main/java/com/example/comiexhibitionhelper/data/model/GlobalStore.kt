/*
 * Process-wide settings, each held in a Ref: database addresses and type, token, group, QR prefix,
 * Bluetooth and print flags, and the open database handles. Two reset methods clear different
 * subsets of these.
 */
package com.example.comiexhibitionhelper.data.model

import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.BlueToothDatabase
import com.example.comiexhibitionhelper.service.Ref

object GlobalStore {
    val remoteDatabaseAddress = Ref("")
    val remoteToken = Ref("")
    val localDatabaseAddress = Ref("")
    val databaseType = Ref("")
    val groupName = Ref("")
    val qrcodePrefix = Ref("")
    val autoGenSnapshot = Ref(false)
    val groupId = Ref(-1)
    var db = Ref<AppDatabase?>(null)

    var btdb = Ref<BlueToothDatabase?>(null)
    val enableBlueTooth = Ref(false)
    var printWhenCreatingTicket = Ref(false)

    val defaultLayout = Ref("side")

    /**
     * Restores addresses, type, prefix, group and the db handle to their start values;
     * remoteToken, btdb, the boolean flags and defaultLayout keep their current values.
     */
    fun clear() {
        remoteDatabaseAddress.value = ""
        localDatabaseAddress.value = ""
        qrcodePrefix.value = ""
        groupId.value = -1
        databaseType.value = ""
        groupName.value = ""
        db.value = null
    }
    fun getQrcodePrefix(withPrefix:Boolean=true): String {
        // An empty prefix yields "" with no dash; prefix "A1" yields "A1-".
        return if (withPrefix) {
            (if (qrcodePrefix.value.isEmpty()) "" else "${qrcodePrefix.value}-")
        } else {
            ""
        }
    }
    /**
     * Resets only the address and type fields; unlike clear, it leaves db, groupId, groupName and
     * qrcodePrefix as they are.
     */
    fun clearDatabase(){
        remoteDatabaseAddress.value = ""
        localDatabaseAddress.value = ""
        databaseType.value = ""
    }

}
