/*
 * Shows a Material 3 alert dialog asking whether to accept goods sent from another device, with
 * the sender and goods count taken from the given SyncConfirmation. The user's answer goes to that
 * object's onConfirm or onReject callback, and onDismiss is called afterwards so the caller can
 * stop showing the dialog.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.example.comiexhibitionhelper.service.SyncConfirmation

// 同步确认对话框
@Composable
fun SyncConfirmationDialog(
    syncConfirmation: SyncConfirmation,
    onDismiss: () -> Unit
) {
    // Tapping outside or pressing back answers as 拒绝 does, so the sender is not left waiting.
    AlertDialog(
        onDismissRequest = {
            syncConfirmation.onReject()
            onDismiss()
        },
        confirmButton = {
            Button(onClick = {
                try {
                    // An exception thrown here is printed and swallowed, and finally still runs
                    // onDismiss, so the dialog closes even if accepting fails.
                    syncConfirmation.onConfirm()
                } catch (e: Exception) {
                    println("确认同步时发生异常: ${e.message}")
                } finally {
                    onDismiss()
                }
            }) {
                Text("确认接收")
            }
        },
        dismissButton = {
            TextButton(onClick = {
                try {
                    // Follows the confirm button's pattern: onDismiss runs whether or not onReject
                    // throws.
                    syncConfirmation.onReject()
                } catch (e: Exception) {
                    println("拒绝同步时发生异常: ${e.message}")
                } finally {
                    onDismiss()
                }
            }) {
                Text("拒绝")
            }
        },
        title = {
            Text(
                text = "接收商品确认",
                style = MaterialTheme.typography.titleLarge
            )
        },
        text = {
            Text(
                text = "从 ${syncConfirmation.sourceDevice} 接收到 ${syncConfirmation.goodsCount} 个商品，是否确认接收？",
                style = MaterialTheme.typography.bodyMedium
            )
        }
    )
}
