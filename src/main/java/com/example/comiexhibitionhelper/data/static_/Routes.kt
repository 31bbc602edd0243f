/*
 * Lists the app's screen routes; each value is the lowercase route string, with multi-word names
 * hyphenated, as SnapshotDetail becomes snapshot-detail.
 */
package com.example.comiexhibitionhelper.data.static_

enum class Routes(val value: String) {
    Welcome("welcome"),
    Tickets("tickets"),
    Statistics("statistics"),
    Goods("goods"),
    Snapshot("snapshot"),
    SnapshotDetail("snapshot-detail"),
    Settings("settings"),
    About("about"),
    BlueTooth("blue-tooth"),
    BlueToothPrinter("blue-tooth-printer"),
    StatisticsDetail("statistics-detail")
}
