/*
 * Defines two icon kinds, Date and Time, as a fixed set of choices.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

enum class IconType {
    Date,
    Time,
}
