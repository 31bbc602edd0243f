package com.example.comiexhibitionhelper.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.service.saveImageToAppStorage

/**
 * The good form's picture: the chosen one (or the placeholder) and a button that picks an image
 * from the gallery. The image is copied into the app's storage and that copy's path is handed to
 * onImageSelected; a copy that fails hands nothing.
 */
@Composable
fun GoodImageUploadSection(
  selectedImageFileName: String,
  onImageSelected: (String) -> Unit,
) {
  val context = LocalContext.current
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
    if (uri != null) {
      val path = saveImageToAppStorage(context, uri)
      if (path.isNotEmpty()) onImageSelected(path)
    }
  }
  Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
    GoodImage(selectedImageFileName, 60.dp)
    Button(onClick = { launcher.launch("image/*") }, modifier = Modifier.padding(start = 12.dp)) {
      Text("选择图片")
    }
  }
}
