/*
 * Sorts sync devices by name with compareValues, which ranks null names before non-null ones.
 */
package com.example.comiexhibitionhelper.service

class SyncDeviceNameComparator : java.util.Comparator<SyncDevice> {
    override fun compare(
        o1: SyncDevice,
        o2: SyncDevice
    ): Int {
        return compareValues(o1.name, o2.name)
    }
}
