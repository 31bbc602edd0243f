// Stand-in for the ESC/POS thermal printer library: a small working replacement written from the members this app
// calls. A printer reached over Bluetooth: an RFCOMM socket to the serial-port service, with bytes buffered by
// write() and sent by send().
package com.dantsu.escposprinter.connection.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

@SuppressLint("MissingPermission")
open class BluetoothConnection(val device: BluetoothDevice) {
  private var socket: BluetoothSocket? = null
  private var outputStream: OutputStream? = null
  private val data = ByteArrayOutputStream()

  val isConnected: Boolean
    get() = socket?.isConnected == true && outputStream != null

  @Suppress("DEPRECATION")
  @Throws(EscPosConnectionException::class)
  fun connect(): BluetoothConnection {
    if (isConnected) return this
    try {
      BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
      val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
      socket = s
      s.connect()
      outputStream = s.outputStream
      data.reset()
    } catch (e: IOException) {
      disconnect()
      throw EscPosConnectionException("Unable to connect to bluetooth device: ${e.message}")
    } catch (e: SecurityException) {
      disconnect()
      throw EscPosConnectionException("No permission to connect to bluetooth device: ${e.message}")
    }
    return this
  }

  /** Adds bytes to what the next send() writes. */
  fun write(bytes: ByteArray) {
    data.write(bytes)
  }

  @Throws(EscPosConnectionException::class)
  fun send() {
    val out = outputStream ?: throw EscPosConnectionException("Unable to send data: the printer is not connected.")
    val bytes = data.toByteArray()
    data.reset()
    try {
      out.write(bytes)
      out.flush()
      // An RFCOMM close drops what the printer has not taken yet: give it time for the bytes (about 16 per ms).
      Thread.sleep(bytes.size / 16L)
    } catch (e: IOException) {
      throw EscPosConnectionException("Unable to send data to the printer: ${e.message}")
    }
  }

  fun disconnect(): BluetoothConnection {
    try { outputStream?.close() } catch (_: IOException) {}
    try { socket?.close() } catch (_: IOException) {}
    outputStream = null
    socket = null
    data.reset()
    return this
  }

  companion object {
    /** Serial Port Profile, the service thermal printers offer. */
    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }
}
