/*
 * Renders a colored chip that shows a ticket snapshot's state and, when enabled, a dropdown for
 * moving it to the new, sorted or finished state. A tap on the chip opens the menu. Each menu item
 * either reports the chosen state straight to onSelect, or shows a confirmation dialog. The dialog
 * appears when allChecked does not fit the move; the item stores a message and target state, and
 * the dialog's confirm button reports that stored state. The private openDialog helper writes this
 * shared dialog state through setter lambdas, so the message, the pending target and the visible
 * flag are set together.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedSuggestionChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.SnapshotState.Finished
import com.example.comiexhibitionhelper.data.model.SnapshotState.New
import com.example.comiexhibitionhelper.data.model.SnapshotState.Pending
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.data.static_.StaticColors.Success
import com.example.comiexhibitionhelper.data.static_.StaticColors.Warning
import com.example.comiexhibitionhelper.service.smartTheme

/**
 * State changes are only reported through onSelect, and the chip never changes snapshot itself, so
 * the caller must update snapshot.state for the label and colors to follow.
 */
@Composable
fun SnapshotStateChip(
    snapshot: TicketSnapshot,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    allChecked: Boolean = true,
    onClick: () -> Unit = {},
    onSelect: (newState: String) -> Unit = {},
) {
    // These four values survive recomposition through remember; dialogMsg and pendingState only
    // matter while showDialog is true.
    var expanded by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }
    var dialogMsg by remember { mutableStateOf("") }
    var pendingState by remember { mutableStateOf("") }
    Box(contentAlignment = Alignment.TopStart) {
        // The onClick callback runs on every tap, even when enabled is false; only opening the
        // menu depends on enabled.
        ElevatedSuggestionChip(
            onClick = {
                if (enabled) expanded = true
                onClick()
            },
            label = {
                val label = when (snapshot.state) {
                    // Any state other than New or Pending, including an unrecognised value, is
                    // shown as finished, and the colors below fall back the same way.
                    New.value -> "新快照"
                    Pending.value -> "已分拣"
                    else -> "已完成"
                }
                Text(label)
            },
            colors = SuggestionChipDefaults.elevatedSuggestionChipColors(
                containerColor = when (snapshot.state) {
                    New.value -> MaterialTheme.colorScheme.tertiaryContainer
                    Pending.value -> Warning.value
                    else -> Success.value
                },
                labelColor = when (snapshot.state) {
                    New.value -> smartTheme(Color.White, Color.Black)
                    else -> Color.White
                }
            ),
            modifier = modifier
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier
                .background(smartTheme(MaterialTheme.colorScheme.surface, Color.White))
                .width(75.dp)
        ) {
            DropdownMenuItem(
                text = snapshotNewTextContent,
                onClick = {
                    expanded = false
                    showDialog = false
                    onSelect(New.value)
                }
            )
            // Moving to sorted asks for confirmation in two cases: leaving New while entries are
            // unchecked, or leaving Finished when every entry is checked.
            DropdownMenuItem(
                text = snapshotSortedTextContent,
                onClick = {
                    if (!allChecked && snapshot.state == New.value) {
                        // Example: with state New and allChecked false, openDialog sees that New
                        // differs from Pending, so it sets the warning text, sets pendingState to
                        // Pending and opens the dialog; confirming then calls onSelect with
                        // Pending.
                        openDialog(
                            snapshot,
                            { dialogMsg = it },
                            { pendingState = it },
                            { showDialog = it },
                            Pending.value, "还有未勾选条目, 确定吗"
                        )
                    } else if (allChecked && snapshot.state == Finished.value) {
                        openDialog(
                            snapshot,
                            { dialogMsg = it },
                            { pendingState = it },
                            { showDialog = it },
                            Pending.value, "已无未勾选条目, 确定吗"
                        )
                    } else {
                        // Any other combination, such as a New snapshot with everything checked,
                        // reports Pending at once without a dialog.
                        expanded = false
                        showDialog = false
                        onSelect(Pending.value)
                    }
                }
            )
            DropdownMenuItem(
                text = snapshotCompletedTextContent,
                onClick = {
                    if (!allChecked && snapshot.state != Finished.value) {
                        // The state here is already known not to be Finished, so openDialog's own
                        // state check passes and the dialog opens.
                        openDialog(
                            snapshot,
                            { dialogMsg = it },
                            { pendingState = it },
                            { showDialog = it },
                            Finished.value, "还有未勾选条目, 确定吗"
                        )
                    } else {
                        // This branch runs when all entries are checked or the snapshot is already
                        // finished; in the finished case, Finished is reported again.
                        expanded = false
                        showDialog = false
                        onSelect(Finished.value)
                    }
                }
            )
        }
        // Confirm closes both the menu and the dialog before reporting pendingState, while cancel
        // only hides the dialog, so the menu stays open for another choice.
        if (showDialog) {
            AlertDialog(
                onDismissRequest = { showDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            expanded = false
                            showDialog = false
                            onSelect(pendingState)
                        },
                        shape = RoundedCornerShape(4.dp)
                    ) { Text("确定") }
                },
                dismissButton = {
                    Button(
                        onClick = {
                            showDialog = false
                        },
                        shape = RoundedCornerShape(4.dp)
                    ) { Text("取消") }
                },
                title = { Text("请确认") },
                text = { Text(dialogMsg) },
                shape = RoundedCornerShape(6.dp),
                containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White)
            )
        }
    }
}

// Asks for confirmation before switching to targetState, unless the snapshot is already in it.
private fun openDialog(
    snapshot: TicketSnapshot,
    dialogMsg: (String) -> Unit,
    pendingState: (String) -> Unit,
    showDialog: (Boolean) -> Unit,
    targetState: String,
    message: String
) {
    // When the snapshot is already in targetState nothing is written, so that tap opens no dialog,
    // calls no onSelect and leaves the menu open.
    if (snapshot.state != targetState) {
        dialogMsg(message)
        pendingState(targetState)
        showDialog(true)
    }
}
