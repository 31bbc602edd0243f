package com.example.comiexhibitionhelper.ui.components

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.king.mlkit.vision.barcode.BarcodeDecoder

/**
 * 相机权限和二维码扫描辅助函数
 *
 * Returns a click handler that checks camera permission first, then opens the scan screen and
 * passes a non-empty scan text to onResult.
 */
@Composable
fun useQrScanner(
	errMessage: UseMessageFunc?,
	onResult: (String) -> Unit
): UseQrScannerReturn{
	val context = LocalContext.current

	// 启动 ML Kit 扫描
	val launcher = rememberLauncherForActivityResult(
		contract = ActivityResultContracts.StartActivityForResult(),
		onResult = { result ->
			if (result.resultCode == Activity.RESULT_OK) {
				// The scan screen must put its text under the SCAN_RESULT extra; a missing or
				// empty value is reported as a warning, not passed on.
				val scanResult = result.data?.getStringExtra(MLKitScanActivity.SCAN_RESULT)
				if (!scanResult.isNullOrEmpty()) {
					onResult(scanResult)
				} else {
					errMessage?.invoke(UseMessageParams(
						text = "未获取到扫描结果",
						type = SnackbarType.Warning,
					))}
			} else {
				// Any result code other than RESULT_OK, including a back press, is treated as a
				// cancel.
				errMessage?.invoke(UseMessageParams(
					text = "扫描已取消",
					type = SnackbarType.Info,
				))
			}
		}
	)


	// 启动 ML Kit 扫描
	val onClick = {
		val intent = Intent(context, MLKitScanActivity::class.java)
		launcher.launch(intent)
	}

	val permissionLauncher = rememberLauncherForActivityResult(
		contract = ActivityResultContracts.RequestPermission(),
		onResult = { isGranted ->
			if (isGranted) {
				// The scan only starts once permission is granted; a denial shows a warning
				// instead.
				onClick() // 授权后继续执行
			} else {
				Log.w("qr", "相机权限获取失败")
				errMessage?.invoke(UseMessageParams(
					text = "需要相机权限才能扫描",
					type = SnackbarType.Warning,
				))
			}
		}
	)

	val checkPermissionAndClick = {
		if (ContextCompat.checkSelfPermission(
				context,
				Manifest.permission.CAMERA
			) == PackageManager.PERMISSION_GRANTED
		) {
			onClick() // 已有权限，直接执行
		} else {
			permissionLauncher.launch(Manifest.permission.CAMERA) // 请求权限
		}
	}

	/**
	 * Callers get the permission-checking handler, not the raw launcher, so the scan screen never
	 * opens without camera permission.
	 */
	return UseQrScannerReturn(onClick = checkPermissionAndClick)

}


/** 二维码选取辅助函数
 *
 * Lets the user pick an image and decodes the first barcode in it; a picker closed without a
 * choice gives a null uri.
 */
@Composable
fun useQrSelector(
	errMessage: UseMessageFunc?,
	onResult: (String) -> Unit
):UseQrSelectorReturn{
	val context = LocalContext.current



	// 选择图片
	val launcher = rememberLauncherForActivityResult(
		contract = ActivityResultContracts.GetContent(),
		onResult = { uri: Uri? ->
			if (uri != null) {
				Log.i("debug", "picture:$uri")
				try {
					// 将Uri转换为Bitmap
					// A stream or decode failure throws here and lands in the catch below, so
					// every failure shows a message; the stream is closed either way.
					val bitmap = context.contentResolver.openInputStream(uri).use { inputStream ->
						BitmapFactory.decodeStream(inputStream)
					}

					val options = BarcodeScannerOptions.Builder()
						.build()
					BarcodeDecoder.process(bitmap, options)
						.addOnSuccessListener { barcodes ->
							val res = barcodes.firstOrNull()?.rawValue ?: ""
							if(res.isNotEmpty()){
								onResult(res)
								Log.i("debug", "res:$res")
							}else{
								errMessage?.invoke(UseMessageParams(
									text = "未能识别到二维码",
								))
							}
						}
						.addOnFailureListener{
							// A decoder failure shows the same message as finding no barcode.
							errMessage?.invoke(UseMessageParams(
								text = "未能识别到二维码",
							))
						}
				} catch (e: Exception) {
					Log.e("debug", "图片处理失败: ${e.message}")
					errMessage?.invoke(UseMessageParams(
						text = "图片处理失败",
					))
				}
			}
			else {
				errMessage?.invoke(UseMessageParams(
					text = "未获取到图片信息",
					type = SnackbarType.Warning,
				))
			}
		}
	)


	val onClick = {
		launcher.launch("image/*")
	}

	return UseQrSelectorReturn(onClick = onClick)
}


/**
 * 二维码扫描器按钮组件
 * */
@Composable
fun QrScannerButton(
	errMessage: UseMessageFunc?,
	onResult: (String) -> Unit,
): Unit{
	val onClick = useQrScanner(errMessage = errMessage, onResult = onResult).onClick
	IconButton(onClick = onClick) {
		Icon(
			imageVector = Icons.Rounded.QrCodeScanner,
			contentDescription = "扫描二维码"
		)
	}
}
