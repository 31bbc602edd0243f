// Stand-in for the camera barcode-scanning library: a small working replacement written from the members this app
// calls. The camera is a device, so the frame it would see is handed in by the run:
//   BarcodeCameraScanActivity.nextFrame = bitmap
// set before the scan screen starts (it stays until set again). On start the screen shows that frame, and its
// CameraScan decodes it (BarcodeDecoder, zxing) and hands the Barcodes to onScanResultCallback as an AnalyzeResult
// (the frame as NV21 bytes); with no frame, or no code in it, onScanResultFailure is called instead. Beep and
// vibrate, when set, go with a result. The screen is an AppCompatActivity: it needs an AppCompat theme.
package com.king.mlkit.vision.barcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import com.google.mlkit.vision.barcode.common.Barcode
import com.king.camera.scan.AnalyzeResult
import com.king.camera.scan.CameraScan
import com.king.camera.scan.FrameMetadata
import com.king.camera.scan.analyze.Analyzer
import com.king.camera.scan.config.CameraConfig

open class BarcodeCameraScanActivity : AppCompatActivity(), CameraScan.OnScanResultCallback<List<Barcode>> {
  companion object {
    /** The picture in front of the camera: what the next scan screen decodes. */
    @JvmStatic
    var nextFrame: Bitmap? = null
  }

  var cameraScan: CameraScan<List<Barcode>>? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(ImageView(this).apply {
      setBackgroundColor(Color.BLACK)
      setImageBitmap(nextFrame)
    })
    initCameraScan(FrameCameraScan(this))
    cameraScan?.startCamera()
  }

  open fun initCameraScan(cameraScan: CameraScan<List<Barcode>>) {
    cameraScan.setOnScanResultCallback(this)
    this.cameraScan = cameraScan
  }

  override fun onScanResultCallback(result: AnalyzeResult<List<Barcode>>) {}

  override fun onDestroy() {
    cameraScan?.release()
    super.onDestroy()
  }
}

/** The CameraScan of the stand-in: its "camera" delivers nextFrame once each time analysis starts. */
internal class FrameCameraScan(private val context: Context) : CameraScan<List<Barcode>>() {
  private val handler = Handler(Looper.getMainLooper())
  private var callback: OnScanResultCallback<List<Barcode>>? = null
  private var started = false
  private var analyzeImage = true
  private var autoStopAnalyze = false
  private var playBeep = false
  private var vibrate = false
  private var toneGenerator: ToneGenerator? = null

  private fun analyzeFrame() {
    if (!started || !analyzeImage) return
    val callback = callback ?: return
    val frame = BarcodeCameraScanActivity.nextFrame
    val barcodes = frame?.let { BarcodeDecoder.decode(it) }.orEmpty()
    if (frame == null || barcodes.isEmpty()) {
      callback.onScanResultFailure()
      return
    }
    if (autoStopAnalyze) analyzeImage = false
    if (playBeep) {
      toneGenerator = toneGenerator ?: ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
      toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    }
    if (vibrate) {
      context.getSystemService(Vibrator::class.java)
        ?.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
    }
    val metadata = FrameMetadata(frame.width, frame.height, 0)
    callback.onScanResultCallback(AnalyzeResult(nv21(frame), ImageFormat.NV21, metadata, barcodes))
  }

  /** The frame as a camera gives it: NV21, full-size luma then interleaved V/U at half size. */
  private fun nv21(bitmap: Bitmap): ByteArray {
    val width = bitmap.width
    val height = bitmap.height
    val argb = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
    val chromaWidth = (width + 1) / 2
    val out = ByteArray(width * height + 2 * chromaWidth * ((height + 1) / 2))
    for (y in 0 until height) for (x in 0 until width) {
      val c = argb[y * width + x]
      val r = (c shr 16) and 0xff
      val g = (c shr 8) and 0xff
      val b = c and 0xff
      out[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
      if (y % 2 == 0 && x % 2 == 0) {
        val i = width * height + (y / 2) * chromaWidth * 2 + x
        out[i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
        out[i + 1] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
      }
    }
    return out
  }

  override fun startCamera() {
    started = true
    handler.post { analyzeFrame() }
  }

  override fun stopCamera() {
    started = false
  }

  override fun release() {
    started = false
    toneGenerator?.release()
    toneGenerator = null
  }

  override fun setAnalyzeImage(analyze: Boolean): CameraScan<List<Barcode>> {
    val resumed = analyze && !analyzeImage
    analyzeImage = analyze
    if (resumed && started) handler.post { analyzeFrame() }
    return this
  }

  override fun setAutoStopAnalyze(autoStopAnalyze: Boolean): CameraScan<List<Barcode>> {
    this.autoStopAnalyze = autoStopAnalyze
    return this
  }

  override fun setPlayBeep(playBeep: Boolean): CameraScan<List<Barcode>> {
    this.playBeep = playBeep
    return this
  }

  override fun setVibrate(vibrate: Boolean): CameraScan<List<Barcode>> {
    this.vibrate = vibrate
    return this
  }

  override fun setOnScanResultCallback(callback: OnScanResultCallback<List<Barcode>>?): CameraScan<List<Barcode>> {
    this.callback = callback
    return this
  }

  // No lens, light sensor or torch: the camera controls below have nothing to act on.
  override fun setCameraConfig(cameraConfig: CameraConfig?): CameraScan<List<Barcode>> = this
  /**
   * The analyzer passed here is ignored and frames are always decoded with BarcodeDecoder, unlike
   * the library's CameraScan, which runs each frame through the analyzer set here.
   */
  override fun setAnalyzer(analyzer: Analyzer<List<Barcode>>?): CameraScan<List<Barcode>> = this
  override fun bindFlashlightView(flashlightView: View?): CameraScan<List<Barcode>> = this
  override fun setDarkLightLux(lightLux: Float): CameraScan<List<Barcode>> = this
  override fun setBrightLightLux(lightLux: Float): CameraScan<List<Barcode>> = this
  /**
   * Always null in this stub, even after startCamera; the library returns the bound CameraX Camera
   * once the camera has started.
   */
  override fun getCamera(): Camera? = null
  override fun zoomIn() {}
  override fun zoomOut() {}
  override fun zoomTo(ratio: Float) {}
  override fun lineZoomIn() {}
  override fun lineZoomOut() {}
  override fun lineZoomTo(linearZoom: Float) {}
  override fun enableTorch(torch: Boolean) {}
  override fun isTorchEnabled(): Boolean = false
  override fun hasFlashUnit(): Boolean = false
}
