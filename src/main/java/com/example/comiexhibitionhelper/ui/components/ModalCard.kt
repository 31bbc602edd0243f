/*
 * A thin wrapper over the Material AlertDialog that fixes the button and card shapes and picks the
 * container colour through smartTheme. A one-line helper builds a warning-type UseMessageParams
 * from a message.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.service.smartTheme

/**
 * A titled dialog card with a confirm button (confirmButtonText) and a cancel button; dismissing it
 * cancels.
 */
@Composable
fun ModalCard(
  title: String,
  onConfirm: () -> Unit,
  onCancel: () -> Unit,
  confirmButtonText: String = "确定",
  content: @Composable () -> Unit,
) {
  // content fills the dialog's text slot, so it is laid out between the title and the buttons.
  // Both buttons share the same 4 dp corner shape.
  AlertDialog(
    onDismissRequest = onCancel,
    confirmButton = {
      Button(onClick = onConfirm, shape = RoundedCornerShape(4.dp)) { Text(confirmButtonText) }
    },
    dismissButton = {
      Button(onClick = onCancel, shape = RoundedCornerShape(4.dp)) { Text("取消") }
    },
    title = { Text(title) },
    text = content,
    shape = RoundedCornerShape(6.dp),
    containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White)
  )
}

// A warning snackbar message.
fun UserMessageWarning(msg: String) = UseMessageParams(msg, type = SnackbarType.Warning)
