/*
 * Stores snapshot state labels: three plain Text lambdas with no receiver, plus two RowScope
 * lambdas that pass a caption and a Material icon to IconButtonContent.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val snapshotNewTextContent: @Composable () -> Unit = {
        Text("新快照")
}

internal val snapshotSortedTextContent: @Composable () -> Unit = {
        Text("已分拣")
}

internal val snapshotCompletedTextContent: @Composable () -> Unit = {
        Text("已完成")
}

/**
 * Typed with a RowScope receiver so it fits a row slot, unlike the receiver-less text lambdas
 * above.
 */
internal val snapshotConfirmButtonContent: @Composable RowScope.() -> Unit = {
    IconButtonContent("确认", Icons.Filled.Check)
}

internal val snapshotCancelButtonContent: @Composable RowScope.() -> Unit = {
    IconButtonContent("取消", Icons.Filled.Close)
}

internal val snapshotConfirmChangeTextContent: @Composable () -> Unit = {
    Text("确认变更状态")
}
