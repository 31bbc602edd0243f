package com.example.comiexhibitionhelper.data.model

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.room.TicketSnapshotWithItem
import com.example.comiexhibitionhelper.data.model.room.UpdateSnapshotStateDto
import com.example.comiexhibitionhelper.service.watch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import com.example.comiexhibitionhelper.data.model.room.SnapshotItem as SnapshotItemRoom
import com.example.comiexhibitionhelper.data.model.room.TicketSnapshot as TicketSnapshotRoom

/**
 * Ticket snapshots, kept in the local database (there is no server endpoint for them): the list,
 * the one opened in the detail page, and what a scanned snapshot QR code turns into. With no
 * database open every write fails and the list stays empty.
 */
class SnapshotVM : ViewModel() {
  private val _snapshotList = MutableStateFlow<List<TicketSnapshot>>(emptyList())
  val snapshotList: StateFlow<List<TicketSnapshot>> = _snapshotList.asStateFlow()

  /**
   * The list's scroll position lives in the view model, so it outlasts the page.
   */
  val snapshotListState = LazyListState()

  // The snapshot last opened, marked in the list.
  private val _selectedSnapshot = MutableStateFlow<TicketSnapshot?>(null)
  val selectedSnapshot: StateFlow<TicketSnapshot?> = _selectedSnapshot.asStateFlow()

  /** The snapshot the detail page shows. */
  var currentSnapshot: TicketSnapshot?
    get() = _selectedSnapshot.value
    set(value) {
      _selectedSnapshot.value = value
    }

  private val json = Json { ignoreUnknownKeys = true }

  init {
    getSnapshotList()
    // The list is reloaded whenever GlobalStore.db changes, so it follows the database that is
    // open.
    watch(GlobalStore.db) { _, _ -> getSnapshotList() }
  }

  /**
   * This throws inside scope, so every write fails while no database is open.
   */
  private fun dao() = GlobalStore.db.value?.snapshotDao() ?: throw IllegalStateException("本地数据库未连接")

  private fun TicketSnapshotWithItem.toModel() = TicketSnapshot(
    snapshot.id, snapshot.state, snapshot.createTime,
    list.map { SnapshotItem(it.id, it.snapshotId, it.name, it.number, it.goodId, it.uuid) }
  )

  private fun TicketSnapshot.toRoom() = TicketSnapshotRoom(id, createTime, state)

  /**
   * Each row gets a null id and takes the snapshot's id as its snapshotId.
   */
  private fun TicketSnapshot.roomItems() = list.map { SnapshotItemRoom(null, id, it.name, it.number, it.goodId, it.uuid) }

  fun getSnapshotList(onSuccess: () -> Unit = {}): AndroidScope = scope {
    _snapshotList.value = GlobalStore.db.value?.snapshotDao()?.getSnapshotList()?.map { it.toModel() } ?: emptyList()
    // The opened snapshot follows the stored one.
    _selectedSnapshot.value = _selectedSnapshot.value?.let { s -> _snapshotList.value.firstOrNull { it.id == s.id } ?: s }
    onSuccess()
  }

  /**
   * Reads a scanned snapshot QR code: a state code (id, state, type "state") sets updateType to
   * "state" and gives a snapshot with only id and state; a full code gives the snapshot with its
   * [name, number] rows. Anything else gives null.
   */
  fun convertData(code: String, updateType: MutableState<String?>): TicketSnapshot? {
    // This is reset first, so a full or unreadable code does not keep the "state" of an earlier
    // scan.
    updateType.value = null
    // The state shape is tried first. A code that decodes but has another type falls through to
    // the full shape.
    runCatching { json.decodeFromString<SnapshotDataState>(code) }.getOrNull()
      ?.takeIf { it.type == QrcodeType.State.value }
      ?.let {
        updateType.value = QrcodeType.State.value
        // Only id and state matter for a state update. The createTime and rows are placeholders.
        return TicketSnapshot(it.id, it.state, "", emptyList())
      }
    val data = runCatching { json.decodeFromString<SnapshotData>(code) }.getOrNull() ?: return null
    // A row shorter than two entries, or a number that is not an integer, makes the whole code
    // give null.
    return runCatching {
      TicketSnapshot(
        data.id, data.state ?: SnapshotState.New.value, data.createTime,
        data.list.map { SnapshotItem(null, data.id, it[0], it[1].toInt()) }
      )
    }.getOrNull()
  }

  /** onError runs when the id is taken or the write fails; onSuccess after the snapshot is stored. */
  fun createSnapshot(snapshot: TicketSnapshot, onError: () -> Unit = {}, onSuccess: () -> Unit = {}): AndroidScope = scope {
    if (dao().createSnapshot(snapshot.toRoom(), snapshot.roomItems()) == null) {
      onError()
    } else {
      onSuccess()
    }
  }.catch {
    onError()
  }

  /** Replaces the stored snapshot's state and rows with the given one's. */
  fun overrideSnapshot(snapshot: TicketSnapshot, onSuccess: () -> Unit = {}): AndroidScope = scope {
    dao().overrideSnapshot(snapshot.toRoom(), snapshot.roomItems())
    onSuccess()
  }

  fun updateSnapshotState(id: String, state: String, onSuccess: () -> Unit = {}): AndroidScope = scope {
    dao().updateSnapshotState(UpdateSnapshotStateDto(id, state))
    onSuccess()
  }

  fun deleteSnapshot(snapshot: TicketSnapshot, onSuccess: () -> Unit = {}): AndroidScope = scope {
    dao().deleteSnapshots(snapshot.toRoom())
    // Rows are deleted by the snapshot id, separately from the snapshot row.
    dao().deleteSnapshotItemsById(snapshot.id)
    onSuccess()
  }
}
