/*
 * Shows the snapshot held in SnapshotVM.selectedSnapshot and the actions on it. The top bar's QR
 * menu sets qrMode, which the content turns into a QrDialog, and the delete button sets
 * showDelete, which opens a confirmation dialog. Changing the state through the chip and
 * confirming a delete both call the view model and then reload the snapshot list. While no
 * snapshot is selected, the content returns at once and only the top bar is drawn.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.QrcodeType
import com.example.comiexhibitionhelper.data.model.SnapshotVM
import com.example.comiexhibitionhelper.service.formatDate
import com.example.comiexhibitionhelper.ui.components.QrDialog
import com.example.comiexhibitionhelper.ui.components.SnapshotStateChip

/**
 * The snapshot opened from the list (SnapshotVM.currentSnapshot): its rows, its state (changed
 * through the chip), its QR codes (the whole snapshot for syncing, or only its state) and deleting
 * it after a confirmation.
 */
@Composable
fun SnapshotDetailPage(context: AppUIContext = AppUIContext(rememberNavController(), PaddingValues())) {
  // The SnapshotVM from viewModel() is shared with the snapshot list whenever both pages resolve
  // the same owner.
  val vm = viewModel<SnapshotVM>()
  // Read with by, so every change to the selected snapshot recomposes the page.
  val snapshot by vm.selectedSnapshot.collectAsState()
  // Controls only whether the dropdown under the QR icon is open.
  val showQrMenu = remember { mutableStateOf(false) }
  // null: no dialog; "": the whole snapshot; QrcodeType.State: only its state.
  val qrMode = remember { mutableStateOf<String?>(null) }
  // Set by the delete icon and cleared by either dialog button or by dismissing the dialog.
  val showDelete = remember { mutableStateOf(false) }

  // The top bar's actions are built even without a snapshot, but only the delete button is
  // disabled then.
  Scaffold(
    topBar = {
      TopAppBar(
        title = SnapshotDetailSingletons.topBarTitle,
        modifier = Modifier.shadow(6.dp),
        actions = {
          TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = SnapshotDetailSingletons.qrTooltip,
            state = rememberTooltipState()
          ) {
            // The Box anchors the dropdown to the QR icon button.
            Box {
              IconButton(onClick = { showQrMenu.value = true }, content = SnapshotDetailSingletons.qrIcon)
              DropdownMenu(expanded = showQrMenu.value, onDismissRequest = { showQrMenu.value = false }) {
                // Choosing either entry closes the menu before the dialog opens, so the two never
                // show together.
                DropdownMenuItem(text = SnapshotDetailSingletons.syncDataMenuItemText, onClick = {
                  showQrMenu.value = false
                  qrMode.value = ""
                })
                // The mode is the string value of QrcodeType.State, the form QrDialog's mode
                // takes.
                DropdownMenuItem(text = SnapshotDetailSingletons.updateStateMenuItemText, onClick = {
                  showQrMenu.value = false
                  qrMode.value = QrcodeType.State.value
                })
              }
            }
          }
          TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = SnapshotDetailSingletons.deleteTooltip,
            state = rememberTooltipState()
          ) {
            // The QR button stays enabled without a snapshot; a mode picked then waits, because
            // the dialog is drawn only after the content has a snapshot.
            IconButton(onClick = { showDelete.value = true }, enabled = snapshot != null, content = SnapshotDetailSingletons.deleteIcon)
          }
        }
      )
    }
  ) { pdv ->
    val s = snapshot ?: return@Scaffold
    // Everything below uses s, the non-null snapshot, so none of it runs while the selection is
    // null.
    Column(
      modifier = Modifier.fillMaxSize().padding(pdv).padding(horizontal = 12.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // The header puts the id and formatted creation time on the left and the state chip on the
      // right.
      Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The creation time is formatted by formatDate.
        Column {
          Text("ID: ${s.id}")
          Text(formatDate(s.createTime))
        }
        // The callback reloads the snapshot list only after the state update has finished.
        SnapshotStateChip(snapshot = s, enabled = true, onSelect = { newState ->
          vm.updateSnapshotState(s.id, newState) { vm.getSnapshotList() }
        })
      }
      // Separates the header from the rows.
      HorizontalDivider()
      // weight(1f) gives the list the height left over, so the padding row below stays on screen
      // however many rows there are.
      LazyColumn(modifier = Modifier.weight(1f)) {
        // Each key joins name and id: a row named "cola" with id 3 gets "cola-3".
        items(s.list, key = { "${it.name}-${it.id}" }) { item ->
          ListItem(headlineContent = { Text(item.name) }, trailingContent = { Text("x ${item.number}") })
          HorizontalDivider()
        }
      }
      // An empty row as tall as the outer scaffold's bottom padding, so the last rows are not
      // hidden behind the app's bottom bar.
      Row(Modifier.padding(bottom = context.outerPadding.calculateBottomPadding())) { }
    }

    // Rows are passed as name and count strings: a row "badge" with number 2 becomes ["badge",
    // "2"]. Dismissing sets the mode back to null, which closes the dialog.
    qrMode.value?.let { mode ->
      QrDialog(
        id = s.id,
        createTime = s.createTime,
        list = s.list.map { arrayOf(it.name, it.number.toString()) },
        state = s.state,
        mode = mode,
        withPrefix = false,
        onDismissRequest = { qrMode.value = null }
      )
    }
    // The dialog deletes s, the snapshot shown when it was drawn.
    if (showDelete.value) {
      // Dismissing by tapping outside behaves like the cancel button and deletes nothing.
      AlertDialog(
        shape = RoundedCornerShape(6.dp),
        onDismissRequest = { showDelete.value = false },
        title = SnapshotDetailSingletons.deleteDialogTitle,
        text = SnapshotDetailSingletons.deleteDialogText,
        confirmButton = {
          Button(onClick = {
            showDelete.value = false
            vm.deleteSnapshot(s) {
              // The list is reloaded before leaving, so the page returned to asks for the list
              // without the deleted snapshot.
              vm.getSnapshotList()
              // Back to the previous page, since the one shown here no longer exists.
              context.controller.popBackStack()
            }
          }, shape = RoundedCornerShape(4.dp), content = SnapshotDetailSingletons.confirmButtonContent)
        },
        dismissButton = {
          Button(onClick = { showDelete.value = false }, shape = RoundedCornerShape(4.dp), content = SnapshotDetailSingletons.cancelButtonContent)
        }
      )
    }
  }
}
