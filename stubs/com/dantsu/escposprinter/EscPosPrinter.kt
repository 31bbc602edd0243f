// Stand-in for the ESC/POS thermal printer library: a small working replacement written from the members this app
// calls. printFormattedText turns the app's print markup into ESC/POS commands and sends them to the printer:
//   one markup line per "\n"; "[L]", "[C]", "[R]" start a column aligned left, centre or right (several on a line
//   share the line in equal parts); "<b>..</b>" bold; "<font size='big'>..</font>" double width and height;
//   "<qrcode size='MM'>data</qrcode>" a QR code MM millimetres wide (GS ( k); "<barcode type='ean13'
//   height='MM'>digits</barcode>" an EAN-13 barcode MM millimetres high (GS k). A code stands alone on its line.
// Text goes out in GBK, the character set of Chinese thermal printers (selected with FS &).
package com.dantsu.escposprinter

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import com.dantsu.escposprinter.exceptions.EscPosParserException
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

class EscPosPrinter @Throws(EscPosConnectionException::class) constructor(
  printerConnection: BluetoothConnection,
  private val printerDpi: Int,
  private val printerWidthMM: Float,
  private val printerNbrCharactersPerLine: Int
) {
  private val connection = printerConnection.connect()
  private val printerWidthPx = (printerWidthMM * printerDpi / 25.4f).toInt()

  private class Run(val text: String, val bold: Boolean, val size: Int)
  private class Column(val align: Char, val content: String)

  @Throws(EscPosConnectionException::class, EscPosParserException::class, EscPosBarcodeException::class)
  fun printFormattedText(text: String): EscPosPrinter {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(ESC, '@'.b, FS, '&'.b))
    val lines = text.split("\n")
    for (line in if (lines.last().isEmpty()) lines.dropLast(1) else lines) printLine(line.trimEnd('\r'), out)
    out.write(byteArrayOf(ESC, 'd'.b, 3))
    connection.write(out.toByteArray())
    connection.send()
    return this
  }

  fun disconnectPrinter(): EscPosPrinter {
    connection.disconnect()
    return this
  }

  private fun printLine(line: String, out: ByteArrayOutputStream) {
    val tags = ALIGN.findAll(line).toList()
    val columns = mutableListOf<Column>()
    if (tags.isEmpty() || tags[0].range.first > 0) {
      columns += Column('L', line.substring(0, tags.firstOrNull()?.range?.first ?: line.length))
    }
    tags.forEachIndexed { i, tag ->
      val end = if (i + 1 < tags.size) tags[i + 1].range.first else line.length
      columns += Column(tag.groupValues[1][0], line.substring(tag.range.last + 1, end))
    }
    val code = columns.firstOrNull { CODE.matches(it.content.trim()) }
    if (code != null) {
      if (columns.any { it !== code && it.content.isNotBlank() }) {
        throw EscPosParserException("A QR code or barcode must stand alone on its line: $line")
      }
      printCode(code, out)
      return
    }
    val slot = printerNbrCharactersPerLine / columns.size
    var pos = 0
    columns.forEachIndexed { i, column ->
      val runs = parseRuns(column.content)
      val width = runs.sumOf { run -> run.text.sumOf { charWidth(it) } * run.size }
      val start = when (column.align) {
        'C' -> i * slot + (slot - width) / 2
        'R' -> (i + 1) * slot - width
        else -> i * slot
      }.coerceAtLeast(pos)
      if (start > pos) out.write(" ".repeat(start - pos).toByteArray(GBK))
      for (run in runs) {
        out.write(byteArrayOf(ESC, 'E'.b, if (run.bold) 1 else 0, GS, '!'.b, if (run.size == 2) 0x11 else 0x00))
        out.write(run.text.toByteArray(GBK))
        out.write(byteArrayOf(ESC, 'E'.b, 0, GS, '!'.b, 0x00))
      }
      pos = start + width
    }
    out.write(LF.toInt())
  }

  /** Splits column text at the style tags; anything else in angle brackets stays text. */
  private fun parseRuns(content: String): List<Run> {
    // Underline, image and colour tags, which the library renders, come out as literal text in
    // this stub.
    val runs = mutableListOf<Run>()
    var bold = false
    var size = 1
    var last = 0
    for (tag in STYLE.findAll(content)) {
      if (tag.range.first > last) runs += Run(content.substring(last, tag.range.first), bold, size)
      val value = tag.value
      // Only "big" and "normal" are accepted as font sizes here; the library also styles "wide",
      // "tall" and larger sizes such as "big-2", which this stub rejects with a parser exception.
      when {
        value == "<b>" -> bold = true
        value == "</b>" -> bold = false
        value == "</font>" -> size = 1
        else -> size = when (tag.groupValues[1]) {
          "big" -> 2
          "normal" -> 1
          else -> throw EscPosParserException("Unknown font size: $value")
        }
      }
      last = tag.range.last + 1
    }
    if (last < content.length) runs += Run(content.substring(last), bold, size)
    return runs
  }

  private fun charWidth(c: Char): Int = if (c.code < 0x80) 1 else 2

  private fun mmToPx(mm: Float): Int = (mm * printerDpi / 25.4f).toInt()

  private fun printCode(column: Column, out: ByteArrayOutputStream) {
    val match = CODE.matchEntire(column.content.trim())!!
    val name = match.groupValues[1]
    val attributes = ATTRIBUTE.findAll(match.groupValues[2]).associate { it.groupValues[1] to it.groupValues[3] }
    val data = match.groupValues[3]
    if (match.groupValues[4] != name) throw EscPosParserException("Unclosed <$name>: ${column.content}")
    out.write(byteArrayOf(ESC, 'a'.b, when (column.align) { 'C' -> 1; 'R' -> 2; else -> 0 }))
    if (name == "qrcode") printQrCode(data, attributes, out) else printBarcode(data, attributes, out)
    out.write(byteArrayOf(LF, ESC, 'a'.b, 0))
  }

  private fun printQrCode(data: String, attributes: Map<String, String>, out: ByteArrayOutputStream) {
    if (data.isEmpty()) throw EscPosBarcodeException("A QR code needs data.")
    val sizeMm = attributes["size"]?.toFloatOrNull() ?: throw EscPosParserException("Bad qrcode size: ${attributes["size"]}")
    val modules = try {
      Encoder.encode(data, ErrorCorrectionLevel.M).matrix.width
    } catch (e: WriterException) {
      throw EscPosBarcodeException("QR code data too long: ${e.message}")
    }
    val moduleSize = (minOf(mmToPx(sizeMm), printerWidthPx) / modules).coerceIn(1, 16)
    val bytes = data.toByteArray(Charsets.UTF_8)
    val length = bytes.size + 3
    out.write(byteArrayOf(GS, '('.b, 'k'.b, 4, 0, 49, 65, 50, 0)) // model 2
    out.write(byteArrayOf(GS, '('.b, 'k'.b, 3, 0, 49, 67, moduleSize.toByte())) // module size in dots
    out.write(byteArrayOf(GS, '('.b, 'k'.b, 3, 0, 49, 69, 49)) // error correction M
    out.write(byteArrayOf(GS, '('.b, 'k'.b, (length % 256).toByte(), (length / 256).toByte(), 49, 80, 48)) // store
    out.write(bytes)
    out.write(byteArrayOf(GS, '('.b, 'k'.b, 3, 0, 49, 81, 48)) // print
  }

  private fun printBarcode(data: String, attributes: Map<String, String>, out: ByteArrayOutputStream) {
    // Only EAN-13 is printed here; the library also prints EAN-8, UPC-A, UPC-E and Code 128, which
    // this stub rejects.
    if (attributes["type"] != "ean13") throw EscPosBarcodeException("Unsupported barcode type: ${attributes["type"]}")
    if ((data.length != 12 && data.length != 13) || data.any { it !in '0'..'9' }) {
      throw EscPosBarcodeException("EAN-13 needs 12 or 13 digits: $data")
    }
    val sum = (0 until 12).sumOf { (data[it] - '0') * if (it % 2 == 0) 1 else 3 }
    if (data.length == 13 && (10 - sum % 10) % 10 != data[12] - '0') {
      throw EscPosBarcodeException("Wrong EAN-13 check digit: $data")
    }
    val heightMm = attributes["height"]?.toFloatOrNull() ?: throw EscPosParserException("Bad barcode height: ${attributes["height"]}")
    out.write(byteArrayOf(GS, 'h'.b, mmToPx(heightMm).coerceIn(1, 255).toByte())) // height in dots
    out.write(byteArrayOf(GS, 'w'.b, (printerWidthPx / 113).coerceIn(2, 6).toByte())) // bar width: 95 modules + margins
    out.write(byteArrayOf(GS, 'H'.b, 2)) // digits below
    out.write(byteArrayOf(GS, 'k'.b, 67, 12))
    out.write(data.substring(0, 12).toByteArray(Charsets.US_ASCII))
  }

  private companion object {
    const val ESC: Byte = 0x1B
    const val GS: Byte = 0x1D
    const val FS: Byte = 0x1C
    const val LF: Byte = 0x0A
    /**
     * Text is always encoded in GBK here; without an explicit encoding the library uses
     * windows-1252 instead.
     */
    val GBK: Charset = Charset.forName("GBK")
    val ALIGN = Regex("\\[([LCR])]")
    val STYLE = Regex("</?b>|<font size=['\"](\\w+)['\"]>|</font>")
    val CODE = Regex("(?s)<(qrcode|barcode)((?:\\s+\\w+=['\"][^'\"]*['\"])*)\\s*>(.*)</(\\w+)>")
    val ATTRIBUTE = Regex("(\\w+)=(['\"])([^'\"]*)\\2")
    val Char.b: Byte get() = code.toByte()
  }
}
