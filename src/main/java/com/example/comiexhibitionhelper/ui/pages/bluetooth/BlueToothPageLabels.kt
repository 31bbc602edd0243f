/*
 * Fixed-text label composables; ClearSelectedLabel's RowScope receiver means it can only be called
 * inside a Row.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun PrinterLabel() {
    Text(text = "打印机")
}

@Composable
fun RowScope.ClearSelectedLabel() {
    Text(text = "清除已选")
}
