/*
 * Lists the three choices read by compareSymbolResult and CompareButton.
 */
package com.example.comiexhibitionhelper.ui.components

enum class CompareSymbol{
    LessThan, MoreThan, Equals
}
