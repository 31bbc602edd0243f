/*
 * Pairs each ticket sort option with a fixed lowercase string value.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

enum class TicketsSort(val value: String) {
    Id("id"),
    Total("total"),
    Number("number")
}
