/*
 * Column-scoped composable lambdas stored as values so they can be passed as slot content; one of
 * them emits nothing.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val qrcodeEmptyColumnContent: @Composable ColumnScope.() -> Unit = {
}

/**
 * Shows a fixed type label in titleMedium.
 */
internal val qrcodeStatusUpdateColumnContent: @Composable ColumnScope.() -> Unit = {
    Text("类型: 状态更新",
            style = MaterialTheme.typography.titleMedium)
}
