/*
 * Named hook values for statistics events, each carrying its string value.
 */
package com.example.comiexhibitionhelper.data.model

enum class StatisticsEventHooks(val value: String) {
    toStatisticsDetail("toStatisticsDetail")
}
