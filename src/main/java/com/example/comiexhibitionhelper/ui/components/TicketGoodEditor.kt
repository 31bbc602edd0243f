/*
 * Shows a modal dialog for editing a quantity, with a numeric field, a line showing the stock left
 * after that quantity, and delete and confirm buttons. The typed text lives in local state and is
 * filtered to an integer on every edit. The stock preview and the confirm button's enabled flag
 * are both recomputed from that text on each recomposition. Confirm passes the parsed number to
 * onConfirm, delete calls onDelete, and dismissing the dialog calls onClose.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.smartTheme
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Warehouse

@Composable
fun TicketGoodEditor(
    onConfirm: (Int) -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    initialCount: Int,
    canDelete: Boolean = true,
    maxCount: Int = 0
) {
    // Held as a TextFieldValue rather than a String so the cursor and selection survive edits; it
    // is seeded once from initialCount, e.g. 3 becomes "3".
    var count by remember { mutableStateOf(TextFieldValue(initialCount.toString())) }
    // Each hook exposes a busy flag that disables its button while the callback runs (the callbacks
    // start no scope, so it clears at once).
    val (isRequestingConfirm, confirm) = useAndroidScope {
        // toInt() is reached from the UI only through the confirm button, which is enabled only
        // when the text parses to a positive number no larger than maxCount.
        onConfirm(count.text.toInt()); null
    }
    val (isRequestingDelete, delete) = useAndroidScope {
        onDelete(); null
    }
    // Remaining stock after deducting the entered amount, where an empty field counts as 0. For
    // example, with maxCount 10, "3" gives 7, "" gives 10 and "12" gives -2; with the default
    // maxCount of 0, any positive entry goes negative.
    val countMinus = maxCount - (count.text.toIntOrNull() ?: 0)
    // Back or an outside tap calls onClose; neither button calls it here, so closing after confirm
    // or delete is left to the caller's callbacks.
    Dialog(onDismissRequest = onClose) {
        Box(
            modifier = Modifier
                .width(300.dp)
                .height(200.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(
                    smartTheme(
                        dark = MaterialTheme.colorScheme.surface,
                        light = Color.White
                    )
                )
                .padding(horizontal = 24.dp, vertical = 18.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                OutlinedTextField(
                    value = count,
                    modifier = Modifier.padding(bottom = 6.dp),
                    onValueChange = {
                        val v = it.text.toIntOrNull()
                        count = it.copy(v?.toString() ?: "")
                    },
                    label = { Text("数量") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                /* 扣除数量后的库存 */
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RoundIcon(
                        icon = FontAwesomeIcons.Solid.Warehouse,
                        colorBefore = Color(0xFFFF8F79)
                    )
                    Spacer(modifier = Modifier.padding(start = 4.dp))
                    Text(
                        text = countMinus.toString(),
                        color = if (count.text.toIntOrNull() == null || count.text.toIntOrNull() == 0) {
                            Color.Unspecified
                        } else {
                            StaticColors.Error.value
                        }
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Takes the left half of the row and stays disabled whenever canDelete is
                    // false, whatever the busy flag says.
                    Button(
                        modifier = Modifier
                            .fillMaxWidth(0.5f)
                            .padding(end = 12.dp),
                        onClick = delete,
                        shape = RoundedCornerShape(4.dp),
                        enabled = canDelete && !isRequestingDelete.value
                    ) { Text("删除") }
                    // Because && short-circuits, toInt() runs only after toIntOrNull() has
                    // succeeded. With maxCount 5, "5" enables the button, while "6", "0" and ""
                    // disable it.
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = confirm,
                        shape = RoundedCornerShape(4.dp),
                        enabled = count.text.toIntOrNull() != null
                                && count.text.toInt() > 0
                                && maxCount >= count.text.toInt()
                                && !isRequestingConfirm.value
                    ) { Text("确认") }
                }
            }

        }
    }
}
