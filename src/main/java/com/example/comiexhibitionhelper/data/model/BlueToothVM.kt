package com.example.comiexhibitionhelper.data.model

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bhm.ble.device.BleDevice
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections
import com.example.comiexhibitionhelper.data.model.room.BlueToothDevice
import com.example.comiexhibitionhelper.service.getTicketTemplate
import com.example.comiexhibitionhelper.service.gatt.BlueToothDeviceType
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The receipt printer (chosen among the paired printers, remembered in the local database) and the
 * remembered Bluetooth devices of the Bluetooth page. Devices are stored only when a local
 * database is open.
 */
class BlueToothVM(application: Application) : AndroidViewModel(application) {
  private val _printerConnection = MutableStateFlow<BluetoothConnection?>(null)
  val printerConnection: StateFlow<BluetoothConnection?> = _printerConnection.asStateFlow()

  // Printers chosen before, as stored with type "printer".
  private val _connectPrinters = MutableStateFlow<List<BlueToothDevice>>(emptyList())
  val connectPrinters: StateFlow<List<BlueToothDevice>> = _connectPrinters.asStateFlow()

  // Devices connected or stored before; a snapshot list, so adding to it updates the page.
  val _connectedDeviceList = MutableStateFlow<SnapshotStateList<BlueToothDevice>>(mutableStateListOf())
  val connectedDeviceList: StateFlow<List<BlueToothDevice>> = _connectedDeviceList.asStateFlow()

  // The first load of the stored printers, which a pick waits for.
  private val printersLoaded: Job = getConnectedPrinters()

  /**
   * Property initializers run before this block, so the stored printers start loading before the
   * other devices.
   */
  init {
    getConnectedDevices()
  }

  /**
   * Picks a printer when none is chosen yet, once the stored printers are loaded: the first paired
   * printer stored before, else the first paired one. onFound gets the pick.
   */
  fun findFirstAvailablePrinter(
    list: List<BluetoothConnection> = BluetoothPrintersConnections().list?.toList() ?: emptyList(),
    onFound: (BluetoothConnection) -> Unit = {}
  ) {
    viewModelScope.launch {
      // Without this wait, a pick made during the first load would take the first paired printer
      // instead of one stored before.
      printersLoaded.join()
      // A printer chosen meanwhile, for example through setPrinter, is kept.
      if (_printerConnection.value != null) return@launch
      val printer = list.firstOrNull { c -> _connectPrinters.value.any { it.address == c.device.address } }
        ?: list.firstOrNull() ?: return@launch
      _printerConnection.value = printer
      onFound(printer)
    }
  }

  /** Chooses the printer and stores it as a printer device. */
  fun setPrinter(connection: BluetoothConnection, onSaved: suspend () -> Unit = ::setPrinterIdle) {
    // The printer is chosen before it is stored, so it stays chosen even if the save fails.
    _printerConnection.value = connection
    viewModelScope.launch {
      setPrinterDevice(connection, this@BlueToothVM)
      onSaved()
    }
  }

  fun clearPrinter() {
    _printerConnection.value = null
  }

  fun deletePrinter(device: BlueToothDevice, onDeleted: suspend () -> Unit = ::deletePrinterIdle) {
    viewModelScope.launch {
      deletePrinterDevice(device, this@BlueToothVM)
      onDeleted()
    }
  }

  fun getConnectedPrinters(onLoaded: suspend () -> Unit = ::getConnectedPrintersIdle): Job =
    viewModelScope.launch {
      // With no database open the list is empty, so a pick falls back to the first paired printer.
      _connectPrinters.value =
        GlobalStore.db.value?.blueToothDao()?.findByType(BlueToothDeviceType.Printer.value) ?: emptyList()
      onLoaded()
    }

  /** Loads the stored devices that are not printers. */
  fun getConnectedDevices(onLoaded: suspend () -> Unit = ::getConnectedDevicesIdle) {
    viewModelScope.launch {
      val devices = GlobalStore.db.value?.blueToothDao()?.findAll() ?: emptyList()
      // Printers are filtered out here. Devices with a null type are kept.
      _connectedDeviceList.value = mutableStateListOf(*devices.filter { it.type != BlueToothDeviceType.Printer.value }.toTypedArray())
      onLoaded()
    }
  }

  /**
   * Opens the chosen printer (58 mm paper, 32 characters a line); null, after onFail, when none is
   * chosen or it cannot be reached. Blocks while connecting, so call it off the main thread.
   */
  fun connectPrinter(onFail: () -> Unit): EscPosPrinter? {
    val connection = _printerConnection.value
    return try {
      // Throwing here sends the no-printer case through the same onFail path as a failed
      // connection.
      if (connection == null) throw IllegalStateException("no printer")
      // 203 dpi, a 48 mm printed width, 32 characters a line.
      EscPosPrinter(connection, 203, 48f, 32)
    } catch (e: Exception) {
      onFail()
      null
    }
  }

  /** Prints the formatted text on the chosen printer, then closes the connection. */
  fun print(text: String, context: AppUIContext) {
    // When connecting fails, the ?. chain skips both printing and disconnecting.
    connectPrinter {
      context.useMessage(UseMessageParams("连接打印机失败", type = SnackbarType.Error))
    }?.printFormattedText(text)?.disconnectPrinter()
  }

  fun printTicket(ticket: Ticket?, context: AppUIContext) {
    // A null ticket still prints the template, with no goods.
    print(getTicketTemplate(ticket, ticket?.ticketGoods ?: emptyList()), context)
  }

  /** Connects the device whose MAC address, read as a number, is given, and stores it. */
  @SuppressLint("MissingPermission")
  fun connect(context: Context, rawMacAddress: Long, onConnect: suspend () -> Unit = ::connectIdle) {
    // 0x001A2B3C4D5E becomes "00:1A:2B:3C:4D:5E". A negative value or one above 48 bits formats to
    // more than 12 digits and fails checkBluetoothAddress below.
    val address = "%012X".format(rawMacAddress).chunked(2).joinToString(":")
    // The stored name is reused, matched without regard to case.
    val stored = _connectedDeviceList.value.firstOrNull { it.address.equals(address, true) }
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    // getRemoteDevice throws on a malformed address. The check turns that case into a null device.
    val device = if (BluetoothAdapter.checkBluetoothAddress(address)) adapter?.getRemoteDevice(address) else null
    viewModelScope.launch {
      connectDevices(listOf(BleDevice(device, stored?.name, address)), this@BlueToothVM) {}
      onConnect()
    }
  }

  /** Connects the selected device, then clears the selection. */
  fun configSelectDevice(selectInput: MutableState<Long?>) {
    val rawMacAddress = selectInput.value ?: return
    connect(getApplication(), rawMacAddress)
    // The selection is cleared at once, before the connection finishes.
    selectInput.value = null
  }
}
