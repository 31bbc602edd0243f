/*
 * Shows a modal dialog for a ticket's remark, either as an editable nine-line text field or as
 * read-only scrollable text, depending on the dialog type. The text lives in local state seeded
 * from the ticket. Confirming passes that text to the Statistics view model's editRemark, whose
 * callback closes the dialog and then runs onSuccess.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.ui.components.ActionModalDialog
import com.example.comiexhibitionhelper.ui.components.ModalButtonGroup

@Composable
fun RemarkDialog(
    visible: MutableState<Boolean>,
    type: RemarkDialogType,
    ticket: Ticket,
    onDismiss: () -> Unit = { visible.value = false },
    onSuccess: () -> Unit,
) {
    // Comes from the nearest ViewModelStoreOwner, so other composables under that owner get the
    // same instance.
    val statisticsVm = viewModel<Statistics>()

    // Seeded once, with null becoming an empty string; remember has no key, so a new ticket passed
    // in later does not reset the text.
    val remark = remember { mutableStateOf(ticket.remark ?: "") }
    val onCancel = remember(onDismiss) {
        { onDismiss() }
    }
    // Saves the edited remark, then closes the dialog and notifies the caller
    val onConfirm = remember(statisticsVm, ticket, onDismiss, onSuccess) {
        {
            // Nothing closes until editRemark invokes this callback, and dismissal runs before
            // onSuccess.
            statisticsVm.editRemark(id = ticket.id, remark = remark.value) {
                onDismiss()
                onSuccess()
            }
        }
    }

    val buttonGroup = ModalButtonGroup(
        onLeftClick = onCancel,
        onRightClick = onConfirm,
    )
    // Edit also turns off the dialog's padding; Check shows the remark without editing.
    val isEdit = type == RemarkDialogType.Edit
    ActionModalDialog(
        visible = visible,
        width = 360.dp,
        buttonGroup = buttonGroup,
        onDismissRequest = onDismiss,
        noPadding = isEdit,
    ) {
        if (isEdit) {
            // Equal min and max lines keep the field at a constant nine-line height as text grows.
            OutlinedTextField(
                value = remark.value,
                onValueChange = { remark.value = it },
                label = { Text("Remark") },
                maxLines = 9,
                minLines = 9,
            )
        } else {
            // The fixed 265 dp size plus vertical scrolling makes long remarks scroll instead of
            // stretching the dialog.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .size(265.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(remark.value)
            }
        }
    }
}
