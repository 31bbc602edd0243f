// Stand-in for the camera barcode-scanning library: a small working replacement written from the members this app
// calls. Decodes the barcodes in a bitmap with zxing and returns them as ML Kit's own Barcode objects.
package com.king.mlkit.vision.barcode

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

object BarcodeDecoder {
  /**
   * Every barcode zxing finds in the bitmap, as a finished Task (an empty list when there is none). The options are
   * taken for the call's shape only: all formats are looked for.
   */
  @JvmStatic
  fun process(bitmap: Bitmap, options: BarcodeScannerOptions?): Task<List<Barcode>> = try {
    Tasks.forResult(decode(bitmap))
  } catch (e: Exception) {
    Tasks.forException(e)
  }

  internal fun decode(bitmap: Bitmap): List<Barcode> {
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
    val results = try {
      GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(image, mapOf(DecodeHintType.TRY_HARDER to true))
    } catch (e: NotFoundException) {
      emptyArray()
    }
    return results.map { Barcode(ZxingBarcodeSource(it)) }
  }

  /** ML Kit's view of one zxing result: its value, format and position; structured contents are not parsed. */
  private class ZxingBarcodeSource(private val result: Result) : BarcodeSource {
    private val points = result.resultPoints.orEmpty().filterNotNull().map { Point(it.x.toInt(), it.y.toInt()) }

    override fun getFormat(): Int = when (result.barcodeFormat) {
      BarcodeFormat.QR_CODE -> Barcode.FORMAT_QR_CODE
      BarcodeFormat.EAN_13 -> Barcode.FORMAT_EAN_13
      BarcodeFormat.EAN_8 -> Barcode.FORMAT_EAN_8
      BarcodeFormat.UPC_A -> Barcode.FORMAT_UPC_A
      BarcodeFormat.UPC_E -> Barcode.FORMAT_UPC_E
      BarcodeFormat.CODE_128 -> Barcode.FORMAT_CODE_128
      BarcodeFormat.CODE_39 -> Barcode.FORMAT_CODE_39
      BarcodeFormat.CODE_93 -> Barcode.FORMAT_CODE_93
      BarcodeFormat.CODABAR -> Barcode.FORMAT_CODABAR
      BarcodeFormat.ITF -> Barcode.FORMAT_ITF
      BarcodeFormat.DATA_MATRIX -> Barcode.FORMAT_DATA_MATRIX
      BarcodeFormat.PDF_417 -> Barcode.FORMAT_PDF417
      BarcodeFormat.AZTEC -> Barcode.FORMAT_AZTEC
      else -> Barcode.FORMAT_UNKNOWN
    }

    /**
     * Only product and text come out here, unlike ML Kit, which also reports parsed types such as
     * URL, Wi-Fi or contact.
     */
    override fun getValueType(): Int = when (getFormat()) {
      Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E -> Barcode.TYPE_PRODUCT
      else -> Barcode.TYPE_TEXT
    }

    override fun getBoundingBox(): Rect? = if (points.isEmpty()) null else
      Rect(points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y })

    override fun getCornerPoints(): Array<Point>? = if (points.isEmpty()) null else points.toTypedArray()
    override fun getRawValue(): String? = result.text
    override fun getDisplayValue(): String? = result.text
    override fun getRawBytes(): ByteArray? = result.rawBytes
    override fun getCalendarEvent(): Barcode.CalendarEvent? = null
    override fun getContactInfo(): Barcode.ContactInfo? = null
    override fun getDriverLicense(): Barcode.DriverLicense? = null
    override fun getEmail(): Barcode.Email? = null
    override fun getGeoPoint(): Barcode.GeoPoint? = null
    override fun getPhone(): Barcode.Phone? = null
    override fun getSms(): Barcode.Sms? = null
    override fun getUrl(): Barcode.UrlBookmark? = null
    override fun getWifi(): Barcode.WiFi? = null
  }
}
