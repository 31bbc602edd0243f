/*
 * Keeps dialog key contents as composable values typed RowScope.() -> Unit, which fits slots such
 * as Material3 Button content; the digit and C keys use titleLarge text, and backspace uses a
 * fixed-size icon.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val quantityEditCancelRowContent: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val quantityEditConfirmRowContent: @Composable RowScope.() -> Unit = {
    Text("确认")
}

internal val quantityEditZeroRowContent: @Composable RowScope.() -> Unit = {
    Text("0",
            style = MaterialTheme.typography.titleLarge)
}

internal val quantityEditCRowContent: @Composable RowScope.() -> Unit = {
    Text("C",
            style = MaterialTheme.typography.titleLarge)
}

/**
 * The content description gives screen readers a label, since the icon has no text; 24.dp is the
 * usual Material icon size.
 */
internal val quantityEditBackspaceRowContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Backspace,
            contentDescription = "退格",
            modifier = Modifier.size(24.dp))
}
