/*
 * Edits a quantity through an on-screen digit pad rather than a text field, keeping the typed
 * value as a decimal string in local state. Digit keys go through press, which appends a digit and
 * caps the number, while clear and backspace edit the string directly. The confirm button parses
 * the string and chooses between onConfirm and onDelete. Two private helpers lay the keys out as
 * equal-width buttons in full-width rows.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.comiexhibitionhelper.service.smartTheme

/**
 * Numeric keypad dialog for a cart line's quantity. The typed number starts at currentQuantity and
 * never goes above maxStock. Confirming a number above 0 hands it to onConfirm; confirming 0 removes
 * the line through onDelete.
 */
@Composable
fun QuantityEditDialog(
  showDialog: Boolean,
  currentQuantity: Int,
  maxStock: Int,
  onDismiss: () -> Unit,
  onConfirm: (Int) -> Unit,
  onDelete: () -> Unit,
) {
  // Returning before any state is remembered keeps the dialog and its input out of composition
  // entirely while it is hidden.
  if (!showDialog) return
  // Starts again from the caller's quantity each time the dialog opens.
  var input by remember(currentQuantity) { mutableStateOf(currentQuantity.coerceAtLeast(0).toString()) }
  // A negative maxStock is treated as 0, and then every digit key produces 0.
  val limit = maxStock.coerceAtLeast(0)

  // A lone 0 is replaced rather than extended, so pressing 5 on 0 gives 5, not 05. The result is
  // capped at limit: with limit 50, input 12 followed by 3 gives 123, which is capped to 50. Digit
  // strings too long for a Long parse to null and map to Long.MAX_VALUE, so they also end at
  // limit.
  fun press(digit: Char) {
    val next = (if (input == "0") "" else input) + digit
    input = (next.toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(limit.toLong()).toString()
  }

  Dialog(onDismissRequest = onDismiss) {
    Surface(
      shape = RoundedCornerShape(6.dp),
      color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
      modifier = Modifier.width(280.dp)
    ) {
      Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        Text(
          text = input,
          style = MaterialTheme.typography.displaySmall,
          textAlign = TextAlign.Center,
          modifier = Modifier.fillMaxWidth()
        )
        Text(
          text = "最多 $limit",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.outline,
          modifier = Modifier.padding(bottom = 12.dp)
        )
        listOf("123", "456", "789").forEach { row ->
          KeypadRow {
            row.forEach { digit ->
              KeypadKey(onClick = { press(digit) }) {
                Text(digit.toString(), style = MaterialTheme.typography.titleLarge)
              }
            }
          }
        }
        KeypadRow {
          // Clear resets to 0 rather than to an empty string, so the display and the later parse
          // always have a number.
          KeypadKey(onClick = { input = "0" }, content = quantityEditCRowContent)
          KeypadKey(onClick = { press('0') }, content = quantityEditZeroRowContent)
          // Removing the last remaining digit leaves 0. For example, 7 becomes 0 and 42 becomes 4.
          KeypadKey(onClick = { input = input.dropLast(1).ifEmpty { "0" } }, content = quantityEditBackspaceRowContent)
        }
        Row(
          modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
          OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(4.dp),
            content = quantityEditCancelRowContent
          )
          // toInt cannot throw here, because input only ever holds a non-negative Int string. It
          // is the starting quantity, a value capped at limit, 0, or one of those shortened by
          // backspace. A result of 0 deletes the line instead of confirming it.
          Button(
            onClick = {
              val quantity = input.toInt()
              if (quantity > 0) onConfirm(quantity) else onDelete()
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(4.dp),
            content = quantityEditConfirmRowContent
          )
        }
      }
    }
  }
}

@Composable
private fun KeypadRow(content: @Composable RowScope.() -> Unit) {
  // The row fills the width with 6 dp gaps, so the weighted keys inside share it evenly.
  Row(
    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    content = content
  )
}

@Composable
private fun RowScope.KeypadKey(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
  FilledTonalButton(
    onClick = onClick,
    modifier = Modifier.weight(1f).height(48.dp),
    shape = RoundedCornerShape(4.dp),
    content = content
  )
}
