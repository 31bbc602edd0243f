/*
 * Runs a camera barcode scan and hands the first decoded value back as an activity result. Once a
 * callback carries any barcode, analysis stops and the activity finishes with RESULT_OK and the
 * text under SCAN_RESULT. It finishes with RESULT_CANCELED instead if that value is empty or an
 * error is caught.
 */
package com.example.comiexhibitionhelper.ui.components

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.google.mlkit.vision.barcode.common.Barcode
import com.king.camera.scan.AnalyzeResult
import com.king.camera.scan.CameraScan
import com.king.mlkit.vision.barcode.BarcodeCameraScanActivity

/**
 * MLKit scanner that extends BarcodeCameraScanActivity.
 */
class MLKitScanActivity : BarcodeCameraScanActivity() {
    
    companion object {
        /**
         * Intent extra key under which the caller reads the scanned text.
         */
        const val SCAN_RESULT = "scan_result"
        private const val TAG = "MLKitScanActivity"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            Log.d(TAG, "onCreate called")
            super.onCreate(savedInstanceState)
            Log.d(TAG, "onCreate completed successfully")
        } catch (e: Exception) {
            // A setup failure finishes with RESULT_CANCELED so the caller still gets a result.
            Log.e(TAG, "Error in onCreate: ${e.message}", e)
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onScanResultCallback(result: AnalyzeResult<List<Barcode>>) {
        try {
            Log.d(TAG, "onScanResultCallback called with ${result.result.size} barcodes")
            // Empty results are ignored, so scanning continues until a frame yields a barcode.
            if(result.result.isNotEmpty()){
                // Turns off analysis before finishing so later frames are not processed.
                cameraScan?.setAnalyzeImage(false)
                // Only the first barcode is used; a null rawValue becomes empty and is treated as
                // a cancel.
                val text: String = result.result[0].rawValue ?: ""
                Log.d(TAG, "Scanned text: $text")
                if(text.isNotEmpty()){
                    val intent = Intent().apply {
                        putExtra(SCAN_RESULT, text)
                    }
                    setResult(Activity.RESULT_OK, intent)
                }else{
                    setResult(Activity.RESULT_CANCELED)
                }
                finish()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in onScanResultCallback: ${e.message}", e)
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun initCameraScan(cameraScan: CameraScan<List<Barcode>>) {
        try {
            Log.d(TAG, "initCameraScan called")
            super.initCameraScan(cameraScan)
            cameraScan.setPlayBeep(true)
            cameraScan.setVibrate(true)
            Log.d(TAG, "initCameraScan completed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error in initCameraScan: ${e.message}", e)
        }
    }
}
